package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IInterface;

/**
 * Proxy for the "location" service (ILocationManager). The calls below name the calling package; a
 * sandboxed package there is replaced with the host package, the one the system knows for this
 * process.
 */
public class LocationHook extends BinderHookHandler {

    protected LocationHook(Context context, IInterface origin) {
        super(context, origin, "location");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("requestLocationUpdates", new SandboxPackageArgHook());
        methodHooks.put("removeUpdates", new SandboxPackageArgHook());
        methodHooks.put("getLastLocation", new SandboxPackageArgHook());
        methodHooks.put("getCurrentLocation", new SandboxPackageArgHook());
        methodHooks.put("registerLocationListener", new SandboxPackageArgHook());
        methodHooks.put("registerLocationPendingIntent", new SandboxPackageArgHook());
        methodHooks.put("requestGeofence", new SandboxPackageArgHook());
        methodHooks.put("removeGeofence", new SandboxPackageArgHook());
        methodHooks.put("addGpsStatusListener", new SandboxPackageArgHook());
        methodHooks.put("registerGnssStatusCallback", new SandboxPackageArgHook());
        methodHooks.put("registerGnssNmeaCallback", new SandboxPackageArgHook());
        methodHooks.put("addGnssMeasurementsListener", new SandboxPackageArgHook());
    }
}
