package com.ixtatec.assistant;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The sandbox's location service as AltClientConfig hands it to a sandboxed process: a binder
 * passed in the process's set-up.
 */
public interface ILocationService extends IInterface {

    abstract class ILocationServiceStub extends Binder implements ILocationService {
        private static final String DESCRIPTOR = "com.ixtatec.assistant.ILocationService";

        public ILocationServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ILocationService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof ILocationService) {
                return (ILocationService) iface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ILocationService {
            private final IBinder remote;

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
