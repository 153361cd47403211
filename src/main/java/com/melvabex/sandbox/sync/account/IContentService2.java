package com.melvabex.sandbox.sync.account;

import android.accounts.Account;
import android.content.ISyncStatusObserver;
import android.content.PeriodicSync;
import android.content.SyncInfo;
import android.content.SyncRequest;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import java.util.List;

/**
 * The sandbox's content service for sync settings (served by sync.account.SyncManager, reached
 * through com.ixtatec.assistant.SyncManager). Every call takes the sandbox user id first; the rest
 * follows android.content.IContentService.
 */
public interface IContentService2 extends IInterface {

    void addStatusObserver(int userId, int mask, ISyncStatusObserver callback) throws RemoteException;

    void removeStatusObserver(int userId, ISyncStatusObserver callback) throws RemoteException;

    void requestSync(int userId, Account account, String authority, Bundle extras) throws RemoteException;

    void scheduleSync(int userId, SyncRequest request) throws RemoteException;

    void cancelSync(int userId, Account account, String authority) throws RemoteException;

    void cancelSyncWithExtras(int userId, Account account, String authority, Bundle extras) throws RemoteException;

    void cancelRequest(int userId, SyncRequest request) throws RemoteException;

    void setIsSyncable(int userId, Account account, String authority, int syncable) throws RemoteException;

    int getIsSyncable(int userId, Account account, String authority) throws RemoteException;

    void setSyncAutomatically(int userId, Account account, String authority, boolean sync) throws RemoteException;

    boolean getSyncAutomatically(int userId, Account account, String authority) throws RemoteException;

    void setMasterSyncAutomatically(int userId, boolean flag) throws RemoteException;

    boolean isMasterSyncAutomatically(int userId) throws RemoteException;

    void addPeriodicSync(int userId, Account account, String authority, Bundle extras, long pollFrequency) throws RemoteException;

    List<PeriodicSync> getPeriodicSyncs(int userId, Account account, String authority) throws RemoteException;

    String[] getSyncAdapterPackagesForAuthority(int userId, String authority) throws RemoteException;

    List<SyncInfo> getCurrentSyncs(int userId) throws RemoteException;

    boolean isSyncActive(int userId, Account account, String authority) throws RemoteException;

    boolean isSyncPending(int userId, Account account, String authority) throws RemoteException;

    abstract class IContentServiceStub extends Binder implements IContentService2 {
        private static final String DESCRIPTOR = "com.melvabex.sandbox.sync.account.IContentService2";
        static final int TRANSACTION_addStatusObserver = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_removeStatusObserver = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_requestSync = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_scheduleSync = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_cancelSync = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_cancelSyncWithExtras = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_cancelRequest = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_setIsSyncable = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getIsSyncable = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_setSyncAutomatically = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getSyncAutomatically = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_setMasterSyncAutomatically = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_isMasterSyncAutomatically = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_addPeriodicSync = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_getPeriodicSyncs = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_getSyncAdapterPackagesForAuthority = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_getCurrentSyncs = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_isSyncActive = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_isSyncPending = IBinder.FIRST_CALL_TRANSACTION + 18;

        public IContentServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IContentService2 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof IContentService2) {
                return (IContentService2) iface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_addStatusObserver: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    int mask = data.readInt();
                    ISyncStatusObserver callback = ISyncStatusObserver.Stub.asInterface(data.readStrongBinder());
                    this.addStatusObserver(userId, mask, callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeStatusObserver: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    ISyncStatusObserver callback = ISyncStatusObserver.Stub.asInterface(data.readStrongBinder());
                    this.removeStatusObserver(userId, callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestSync: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String authority = data.readString();
                    Bundle extras = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.requestSync(userId, account, authority, extras);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_scheduleSync: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    SyncRequest request = data.readInt() != 0 ? SyncRequest.CREATOR.createFromParcel(data) : null;
                    this.scheduleSync(userId, request);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancelSync: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String authority = data.readString();
                    this.cancelSync(userId, account, authority);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancelSyncWithExtras: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String authority = data.readString();
                    Bundle extras = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.cancelSyncWithExtras(userId, account, authority, extras);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancelRequest: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    SyncRequest request = data.readInt() != 0 ? SyncRequest.CREATOR.createFromParcel(data) : null;
                    this.cancelRequest(userId, request);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setIsSyncable: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String authority = data.readString();
                    int syncable = data.readInt();
                    this.setIsSyncable(userId, account, authority, syncable);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getIsSyncable: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String authority = data.readString();
                    int result = this.getIsSyncable(userId, account, authority);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setSyncAutomatically: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String authority = data.readString();
                    boolean sync = data.readInt() != 0;
                    this.setSyncAutomatically(userId, account, authority, sync);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getSyncAutomatically: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String authority = data.readString();
                    boolean result = this.getSyncAutomatically(userId, account, authority);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setMasterSyncAutomatically: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    boolean flag = data.readInt() != 0;
                    this.setMasterSyncAutomatically(userId, flag);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isMasterSyncAutomatically: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    boolean result = this.isMasterSyncAutomatically(userId);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_addPeriodicSync: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String authority = data.readString();
                    Bundle extras = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    long pollFrequency = data.readLong();
                    this.addPeriodicSync(userId, account, authority, extras, pollFrequency);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPeriodicSyncs: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String authority = data.readString();
                    List<PeriodicSync> result = this.getPeriodicSyncs(userId, account, authority);
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_getSyncAdapterPackagesForAuthority: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    String authority = data.readString();
                    String[] result = this.getSyncAdapterPackagesForAuthority(userId, authority);
                    reply.writeNoException();
                    reply.writeStringArray(result);
                    return true;
                }
                case TRANSACTION_getCurrentSyncs: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    List<SyncInfo> result = this.getCurrentSyncs(userId);
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_isSyncActive: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String authority = data.readString();
                    boolean result = this.isSyncActive(userId, account, authority);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isSyncPending: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String authority = data.readString();
                    boolean result = this.isSyncPending(userId, account, authority);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IContentService2 {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void addStatusObserver(int userId, int mask, ISyncStatusObserver callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    data.writeInt(mask);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_addStatusObserver, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeStatusObserver(int userId, ISyncStatusObserver callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_removeStatusObserver, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestSync(int userId, Account account, String authority, Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(authority);
                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_requestSync, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void scheduleSync(int userId, SyncRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    if (request != null) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_scheduleSync, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancelSync(int userId, Account account, String authority) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(authority);
                    remote.transact(TRANSACTION_cancelSync, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancelSyncWithExtras(int userId, Account account, String authority, Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(authority);
                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_cancelSyncWithExtras, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancelRequest(int userId, SyncRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    if (request != null) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_cancelRequest, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setIsSyncable(int userId, Account account, String authority, int syncable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(authority);
                    data.writeInt(syncable);
                    remote.transact(TRANSACTION_setIsSyncable, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getIsSyncable(int userId, Account account, String authority) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(authority);
                    remote.transact(TRANSACTION_getIsSyncable, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setSyncAutomatically(int userId, Account account, String authority, boolean sync) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(authority);
                    data.writeInt(sync ? 1 : 0);
                    remote.transact(TRANSACTION_setSyncAutomatically, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean getSyncAutomatically(int userId, Account account, String authority) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(authority);
                    remote.transact(TRANSACTION_getSyncAutomatically, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setMasterSyncAutomatically(int userId, boolean flag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    data.writeInt(flag ? 1 : 0);
                    remote.transact(TRANSACTION_setMasterSyncAutomatically, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isMasterSyncAutomatically(int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_isMasterSyncAutomatically, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addPeriodicSync(int userId, Account account, String authority, Bundle extras, long pollFrequency) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(authority);
                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeLong(pollFrequency);
                    remote.transact(TRANSACTION_addPeriodicSync, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<PeriodicSync> getPeriodicSyncs(int userId, Account account, String authority) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(authority);
                    remote.transact(TRANSACTION_getPeriodicSyncs, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArrayList(PeriodicSync.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String[] getSyncAdapterPackagesForAuthority(int userId, String authority) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    data.writeString(authority);
                    remote.transact(TRANSACTION_getSyncAdapterPackagesForAuthority, data, reply, 0);
                    reply.readException();
                    return reply.createStringArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<SyncInfo> getCurrentSyncs(int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_getCurrentSyncs, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArrayList(SyncInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isSyncActive(int userId, Account account, String authority) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(authority);
                    remote.transact(TRANSACTION_isSyncActive, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isSyncPending(int userId, Account account, String authority) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(authority);
                    remote.transact(TRANSACTION_isSyncPending, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
