/*
 * Declares the cross-process download service and supplies its binder plumbing. The stub side
 * unpacks each incoming transaction and calls the matching method on the implementing object,
 * while Proxy2 packs the same arguments into a parcel and sends them to a remote binder. For every
 * call, Proxy2 must write in the order onTransact reads, and the reply must be read in the order
 * it was written. A nullable object is preceded by an int flag of 1 or 0. asInterface chooses
 * between the local object and a Proxy2.
 */
package com.melvabex.sandbox.download;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Methods throw RemoteException because the caller may hold a Proxy2 rather than the service
 * object.
 */
public interface IAltDownloadManager extends IInterface {

    /**
     * Returns the service's revision; requests is filled only when that revision is greater than
     * lastRevision.
     */
    public int queryRequests(int ast_id,int lastRevision,List<AltDownloadRequest> requests) throws RemoteException;

    public void enqueue(int ast_id, AltDownloadRequest request) throws RemoteException;

    public void removePackage(String packageName) throws RemoteException;

    /**
     * A null result travels back to the caller as null.
     */
    public Intent interceptDownloadComplete(int asId, Intent intent, ComponentName cName) throws RemoteException;

    /**
     * Attaches itself under DESCRIPTOR at construction, so queryLocalInterface in the same process
     * returns this object instead of a proxy.
     */
    public static abstract class AltDownloadManagerStub extends Binder implements IAltDownloadManager{

        public AltDownloadManagerStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder whose local interface is of this type is used
         * directly, with no parceling; any other binder is wrapped in a new Proxy2.
         */
        public static IAltDownloadManager asInterface(IBinder binder) {
            IAltDownloadManager instance = null;
            if (binder == null) {
                instance = null;
            } else {
                IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
                if (iface == null || !(iface instanceof IAltDownloadManager)) {
                    instance = new Proxy2(binder);
                } else {
                    instance = ((IAltDownloadManager) iface);
                }
            }
            return instance;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the interface token, reads the arguments in the order Proxy2 wrote
         * them, calls the method and writes the reply. Unknown codes fall through to Binder's
         * default handling.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            AltDownloadRequest request;
            switch (code) {
                // Answers the framework's interface query with the descriptor, without a token
                // check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_queryRequests: {
                    data.enforceInterface(DESCRIPTOR);
                    int accountId = data.readInt();
                    int lastRevision = data.readInt();
                    // A fresh list is always passed, so the reply carries an empty list whenever
                    // the caller's revision is current.
                    List<AltDownloadRequest> requests = new ArrayList<AltDownloadRequest>();
                    int currentRevision = this.queryRequests(accountId,lastRevision,requests);
                    reply.writeNoException();
                    reply.writeInt(currentRevision);
                    reply.writeTypedList(requests);
                    return true;
                }
                case TRANSACTION_enqueue: {
                    data.enforceInterface(DESCRIPTOR);
                    int accountId = data.readInt();
                    // Presence flag: 0 means the proxy sent a null request.
                    if (data.readInt() != 0) {
                        request = AltDownloadRequest.CREATOR.createFromParcel(data);
                    } else {
                        request = null;
                    }
                    this.enqueue(accountId,request);
                    reply.writeNoException();
                    return true;
                }
                // Both the intent and the component are optional on the wire. The returned intent
                // is written after a 1 flag, or a lone 0 is written when it is null.
                case TRANSACTION_interceptDownloadComplete:
                    data.enforceInterface(DESCRIPTOR);
                    int asId = data.readInt();
                    Intent intent = null;
                    if (0 != data.readInt()) {
                        intent = Intent.CREATOR.createFromParcel(data);
                    }
                    ComponentName cName = null;
                    if (0 != data.readInt()) {
                        cName = ComponentName.CREATOR.createFromParcel(data);
                    }
                    intent = this.interceptDownloadComplete(asId,intent,cName);
                    reply.writeNoException();
                    if (intent != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks the intent as a return value being
                        // written.
                        intent.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
				// Proxy2 sends this one-way, so no reply parcel is written.
				case TRANSACTION_removePackage:
                    data.enforceInterface(DESCRIPTOR);
                    this.removePackage(data.readString());
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static  class Proxy2 implements IAltDownloadManager {

            private IBinder remote;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int queryRequests(int ast_id, int localRevision, List<AltDownloadRequest> requests) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(ast_id);
                    data.writeInt(localRevision);
                    remote.transact(TRANSACTION_queryRequests, data, reply, 0);
                    // readException rethrows any exception the service wrote into the reply before
                    // the result fields are read.
                    reply.readException();
                    int currentRevision = reply.readInt();
                    // The results come back through the caller's list; the return value carries
                    // the revision.
                    reply.readTypedList(requests,AltDownloadRequest.CREATOR);
                    return currentRevision;
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Intent interceptDownloadComplete(int asId, Intent intent, ComponentName cName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(asId);
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (cName != null) {
                        data.writeInt(1);
                        cName.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Blocking call (flags 0): the caller waits for the service's decision on the
                    // intent.
                    remote.transact(TRANSACTION_interceptDownloadComplete, data, reply, 0);
                    reply.readException();
                    Intent intentSrv = null;
                    if (0 != reply.readInt()) {
                        intentSrv = Intent.CREATOR.createFromParcel(reply);
                    }
                    return intentSrv;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void enqueue(int ast_id, AltDownloadRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(ast_id);
                    if (request != null) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_enqueue, data, reply, 0);
                    reply.readException();
                    return;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void removePackage(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(packageName);
					// FLAG_ONEWAY returns without waiting and with no reply parcel, so the caller
					// cannot see whether the removal ran or threw.
					remote.transact(TRANSACTION_removePackage, data, null, IBinder.FLAG_ONEWAY);
					return;
				} finally {
					data.recycle();
				}
            }
        }

        // region transaction name
        private static final java.lang.String DESCRIPTOR = "com.melvabex.sandbox.s.download.IAltDownloadManager";
        /**
         * Transaction codes shared by both sides; changing one on only one side would send calls
         * to the wrong method.
         */
        private static final int TRANSACTION_queryRequests = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0x00);
        private static final int TRANSACTION_enqueue = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0x01);
        private static final int TRANSACTION_interceptDownloadComplete = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0x02);
		private static final int TRANSACTION_removePackage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0x03);
    }
}
