/*
 * Looks up named service binders in the same Stub and Proxy2 form as PersistentStorage. The proxy
 * writes the descriptor token and the name, transacts TRANSACTION_1 and reads back a strong
 * binder; the Stub reads the name, calls getService and writes the result. asInterface hands
 * callers in the same process the Stub itself.
 */
package com.melvabex.sandbox.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for looking up a service binder by name. It shares the
 * com.melvabex.sandbox.s.service descriptor prefix with PersistentStorage.
 */
public interface ServiceManager2 extends IInterface {
    /**
     * The result may be null, and writeStrongBinder and readStrongBinder carry it across as null.
     */
    public IBinder getService(String name) throws RemoteException;

    public static abstract class Stub extends Binder implements ServiceManager2 {
        public Stub() {
            attachInterface(this, "com.melvabex.sandbox.s.service.IAltServiceManager");
        }

        public static ServiceManager2 asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface("com.melvabex.sandbox.s.service.IAltServiceManager");
            if ((iface != null) && (iface instanceof ServiceManager2)) {
                return (ServiceManager2) iface;
            }

            return new Proxy2(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.melvabex.sandbox.s.service.IAltServiceManager");
                    return true;
                }
                case TRANSACTION_1: {
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltServiceManager");
                    String name = data.readString();
                    IBinder res = getService(name);
                    reply.writeNoException();
                    // writeStrongBinder passes a live reference, so a caller in another process
                    // receives a proxy to the same object.
                    reply.writeStrongBinder(res);
                    return true;
                }
            }

            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy2 implements ServiceManager2 {
            private IBinder remote;
            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder getService(String name) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();
                IBinder res;

                try {
                    request.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltServiceManager");
                    request.writeString(name);
                    remote.transact(ServiceManager2.Stub.TRANSACTION_1, request, response, 0);
                    response.readException();
                    // The binder is read only after readException, so a remote failure surfaces as
                    // an exception rather than as a null result.
                    res = response.readStrongBinder();
                } finally {
                    response.recycle();
                    request.recycle();
                }

                return res;
            }
            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
        
        /**
         * The only call code; a peer must send getService as FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_1        = FIRST_CALL_TRANSACTION + 0;
    }
}
