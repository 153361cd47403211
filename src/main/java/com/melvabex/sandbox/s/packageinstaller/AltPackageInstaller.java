package com.melvabex.sandbox.s.packageinstaller;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder contract of the sandbox's package installer service, registered under the name
 * "packageinstaller". It declares no transaction of its own; clients only obtain it.
 */
public interface AltPackageInstaller extends IInterface {

    public static abstract class Stub extends Binder implements AltPackageInstaller {
        private static final String DESCRIPTOR = "com.melvabex.sandbox.s.packageinstaller.IAltPackageInstaller";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object when the binder lives in this process, else a proxy for it;
         * null for a null binder.
         */
        public static AltPackageInstaller asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof AltPackageInstaller) {
                return (AltPackageInstaller) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements AltPackageInstaller {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
