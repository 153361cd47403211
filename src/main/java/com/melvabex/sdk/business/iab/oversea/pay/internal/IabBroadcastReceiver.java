/*
 * Forwards every received broadcast to the single listener given at construction, without looking
 * at the Intent's action or extras.
 */
package com.melvabex.sdk.business.iab.oversea.pay.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {
    private final BroadcastListener listener;

    public interface BroadcastListener {
        void onBroadcastReceived();
    }

    public IabBroadcastReceiver(BroadcastListener broadcastListener) {
        this.listener = broadcastListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener turns each broadcast into a no-op.
        if (this.listener != null) {
            this.listener.onBroadcastReceived();
        }
    }
}
