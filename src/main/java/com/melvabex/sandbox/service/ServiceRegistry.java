package com.melvabex.sandbox.service;

import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * The server side of ServiceManager2: the engine's named services ("download", "persistent",
 * "packageinstaller") add their binders here, and client processes look them up by name.
 */
public class ServiceRegistry extends ServiceManager2.Stub {
    private static final ServiceRegistry instance = new ServiceRegistry();
    private final Map<String, IBinder> services = new HashMap<>();

    public static ServiceRegistry getInstance() {
        return instance;
    }

    public void addService(String name, IBinder service) {
        synchronized (services) {
            services.put(name, service);
        }
    }

    /**
     * Returns null for a name no service was added under.
     */
    @Override
    public IBinder getService(String name) {
        synchronized (services) {
            return services.get(name);
        }
    }
}
