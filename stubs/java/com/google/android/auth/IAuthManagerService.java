package com.google.android.auth;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for Google sign-in's token service interface (com.google.android.auth.IAuthManagerService,
 * served by Google Play services, which is not here). Only getToken; a Stub is reached in-process
 * only (asInterface gives null for a binder of another process).
 */
public interface IAuthManagerService extends IInterface {

    Bundle getToken(String accountName, String scope, Bundle options) throws RemoteException;

    abstract class Stub extends Binder implements IAuthManagerService {
        public static final String DESCRIPTOR = "com.google.android.auth.IAuthManagerService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAuthManagerService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            return iface instanceof IAuthManagerService ? (IAuthManagerService) iface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
