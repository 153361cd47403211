/*
 * Binder interface for a remote byte-array store with a count, a modification time and one boolean
 * flag. Stub runs in the serving process: onTransact checks the descriptor token, unmarshals the
 * arguments, calls the abstract method and writes a no-exception header before the result. Proxy2
 * runs in the caller: each method writes the same token and arguments, transacts synchronously,
 * rethrows any remote exception through readException and then reads the result. asInterface
 * returns the local Stub when the binder lives in the same process and wraps it in a proxy
 * otherwise. The token string and the transaction numbers must match on both sides.
 */
package com.melvabex.sandbox.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Generic persistent storage interface.
*/
public interface PersistentStorage extends IInterface {
    /**
     * The array travels as a length-prefixed block, so a null array arrives as null.
     */
    public int store(byte[] data) throws RemoteException;
    public byte[] load() throws RemoteException;
    /**
     * Sent as TRANSACTION_6 although it is declared third, so the declaration order does not set
     * the codes.
     */
    public void setFlag(boolean flag) throws RemoteException;
    public void clear() throws RemoteException;
    public int count() throws RemoteException;
    public long lastModified() throws RemoteException;
    public boolean isFlagSet() throws RemoteException;

    public static abstract class Stub extends Binder implements PersistentStorage {
        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object for callers in
            // the same process.
            attachInterface(this, "com.melvabex.sandbox.s.service.IAltPersistentStorage");
        }

        public static PersistentStorage asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface("com.melvabex.sandbox.s.service.IAltPersistentStorage");
            // Callers in the same process get the Stub itself and skip marshalling; the instanceof
            // check rejects a different interface registered under the same descriptor.
            if ((iface != null) && (iface instanceof PersistentStorage)) {
                return (PersistentStorage) iface;
            }

            // Each call makes a new proxy that holds only the binder.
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
                    // INTERFACE_TRANSACTION answers with the descriptor, so a caller can check
                    // what the binder implements.
                    reply.writeString("com.melvabex.sandbox.s.service.IAltPersistentStorage");
                    return true;
                }
                case TRANSACTION_1: {
                    // enforceInterface throws a SecurityException when the caller's token differs,
                    // before any argument is read.
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPersistentStorage");
                    byte[] storage = data.createByteArray();
                    int res = store(storage);
                    // writeNoException must come before the result, because Proxy2 calls
                    // readException before reading it.
                    reply.writeNoException();
                    reply.writeInt(res);
                    return true;
                }
                case TRANSACTION_2: {
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPersistentStorage");
                    byte[] res = load();
                    reply.writeNoException();
                    reply.writeByteArray(res);
                    return true;
                }
                case TRANSACTION_3: {
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPersistentStorage");
                    clear();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_4: {
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPersistentStorage");
                    int res = count();
                    reply.writeNoException();
                    reply.writeInt(res);
                    return true;
                }
                case TRANSACTION_5: {
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPersistentStorage");
                    long res = lastModified();
                    reply.writeNoException();
                    reply.writeLong(res);
                    return true;
                }
                case TRANSACTION_6: {
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPersistentStorage");
                    // Booleans travel as an int, 1 for true and 0 for false, and any non-zero
                    // value reads as true.
                    boolean val = (data.readInt() != 0);
                    setFlag(val);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_7: {
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPersistentStorage");
                    boolean res = isFlagSet();
                    reply.writeNoException();
                    reply.writeInt(res ? 1 : 0);
                    return true;
                }
            }

            // Unlisted codes go to Binder.onTransact, which handles the platform's reserved codes
            // and returns false for unknown ones.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy2 implements PersistentStorage {
            private IBinder remote;
            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public int store(byte[] data) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();
                int res;

                try {
                    request.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPersistentStorage");
                    request.writeByteArray(data);
                    // Flags 0 make the call two-way, so it blocks until the reply arrives.
                    remote.transact(PersistentStorage.Stub.TRANSACTION_1, request, response, 0);
                    // readException rethrows an exception written by the remote side, so the
                    // result is read only after a successful call.
                    response.readException();
                    res = response.readInt();
                } finally {
                    // The finally block recycles both parcels even when transact or readException
                    // throws.
                    response.recycle();
                    request.recycle();
                }

                return res;
            }
            @Override
            public void setFlag(boolean enable) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();
                try {
                    request.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPersistentStorage");
                    // Same boolean encoding as the Stub uses for TRANSACTION_6.
                    request.writeInt(enable ? 1 : 0);
                    remote.transact(PersistentStorage.Stub.TRANSACTION_6, request, response, 0);
                    response.readException();
                } finally {
                    response.recycle();
                    request.recycle();
                }
            }
            @Override
            public byte[] load() throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();

                try {
                    request.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPersistentStorage");
                    remote.transact(PersistentStorage.Stub.TRANSACTION_2, request, response, 0);
                    response.readException();
                    // The array is built from the reply before the finally block recycles it.
                    return response.createByteArray();
                } finally {
                    response.recycle();
                    request.recycle();
                }
            }
            @Override
            public IBinder asBinder() {
                // Returning the remote binder means asInterface on it yields a proxy again in this
                // process.
                return remote;
            }

            @Override
            public void clear() throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();

                try {
                    request.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPersistentStorage");
                    remote.transact(PersistentStorage.Stub.TRANSACTION_3, request, response, 0);
                    response.readException();
                } finally {
                    response.recycle();
                    request.recycle();
                }
            }

            @Override
            public int count() throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();

                try {
                    request.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPersistentStorage");
                    remote.transact(PersistentStorage.Stub.TRANSACTION_4, request, response, 0);
                    response.readException();
                    return response.readInt();
                } finally {
                    response.recycle();
                    request.recycle();
                }
            }

            @Override
            public long lastModified() throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();

                try {
                    request.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPersistentStorage");
                    remote.transact(PersistentStorage.Stub.TRANSACTION_5, request, response, 0);
                    response.readException();
                    return response.readLong();
                } finally {
                    response.recycle();
                    request.recycle();
                }
            }

            @Override
            public boolean isFlagSet() throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();

                try {
                    request.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPersistentStorage");
                    remote.transact(PersistentStorage.Stub.TRANSACTION_7, request, response, 0);
                    response.readException();
                    return (response.readInt() != 0);
                } finally {
                    response.recycle();
                    request.recycle();
                }
            }
        }

        /**
         * Codes count up from FIRST_CALL_TRANSACTION: store 1, load 2, clear 3, count 4,
         * lastModified 5, setFlag 6, isFlagSet 7; renumbering breaks any peer built against these
         * values.
         */
        static final int TRANSACTION_1        = FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_2        = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_3        = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_4        = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_5        = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_6        = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_7        = FIRST_CALL_TRANSACTION + 6;
    }
}
