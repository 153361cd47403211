/*
 * Binder under the Google Play services broker descriptor that accepts every call and returns no
 * data. onTransact logs each transaction and answers the interface query with the descriptor. For
 * any other code it checks the descriptor and writes only an empty success reply.
 */
package com.ixtatec.assistant;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.melvabex.sandbox.utilities.MyLog;

public interface IGmsServiceBroker extends IInterface {
    public static abstract class Stub extends Binder implements IGmsServiceBroker {
        public Stub() {
            this.attachInterface(this, "com.google.android.gms.common.internal.IGmsServiceBroker");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            MyLog.w("<IGmsServiceBrokerInterface> onTransact(%d,%s,%s,%d)", code, data, reply, flags);
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.google.android.gms.common.internal.IGmsServiceBroker");
                    break;
                default:
                    // enforceInterface throws SecurityException when the caller's descriptor
                    // differs. Otherwise every code gets only the no-exception header, with
                    // nothing after it.
                    data.enforceInterface("com.google.android.gms.common.internal.IGmsServiceBroker");
                    reply.writeNoException();
                    break;
            }

            return true;
        }

    }
}
