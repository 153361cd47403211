package com.melvabex.sandbox.service;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.IInterface;

/**
 * What the activity manager keeps about a PendingIntent a sandboxed app created: the creating
 * package and the kind of target (activity, service, broadcast). The statics turn a PendingIntent
 * into its target binder and back.
 */
public class PendingIntentData {
    public IBinder token;
    public String creator;
    public int type;

    public PendingIntentData(IBinder token, String creator, int type) {
        this.token = token;
        this.creator = creator;
        this.type = type;
    }

    /**
     * Rebuilds the PendingIntent that stands for the given target binder; null for a null binder.
     */
    public static PendingIntent fromBinder(IBinder binder) {
        if (binder == null || com.melvabex.sandbox.r.android.app.PendingIntent.ctor == null) {
            return null;
        }
        return com.melvabex.sandbox.r.android.app.PendingIntent.ctor.newInstance(binder);
    }

    /**
     * The binder of the PendingIntent's target, or null when it has none.
     */
    public static IBinder getTargetBinder(PendingIntent pendingIntent) {
        if (pendingIntent == null || com.melvabex.sandbox.r.android.app.PendingIntent.getTarget == null) {
            return null;
        }
        IInterface target = com.melvabex.sandbox.r.android.app.PendingIntent.getTarget.invoke(pendingIntent);
        return target != null ? target.asBinder() : null;
    }
}
