package com.melvabex.sandbox.service;

import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity manager's record of the PendingIntents sandboxed apps created, keyed by the
 * PendingIntent's target binder: who created each one and the kind of its target.
 */
public class PendingIntentRegistry {
    private final Map<IBinder, PendingIntentData> tokens = new HashMap<>();

    /**
     * A second add for the same binder replaces the first record.
     */
    public void addToken(IBinder token, String creator, int type) {
        if (token == null) {
            return;
        }
        synchronized (tokens) {
            tokens.put(token, new PendingIntentData(token, creator, type));
        }
    }

    /**
     * Null when the binder was never added or was removed.
     */
    public PendingIntentData getPendingIntentData(IBinder token) {
        if (token == null) {
            return null;
        }
        synchronized (tokens) {
            return tokens.get(token);
        }
    }

    public void removeToken(IBinder token) {
        if (token == null) {
            return;
        }
        synchronized (tokens) {
            tokens.remove(token);
        }
    }
}
