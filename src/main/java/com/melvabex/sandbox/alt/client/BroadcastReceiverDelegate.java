/*
 * Forwards each broadcast to a receiver that the subclass builds lazily, using a context that the
 * subclass supplies. The first broadcast fetches the context and then the delegate; if either
 * comes back null, this receiver disables itself and ignores every later broadcast. Subclasses can
 * rewrite or drop each intent through transformIntent before it is forwarded.
 */
package com.melvabex.sandbox.alt.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvabex.sandbox.utilities.MyLog;

public abstract class BroadcastReceiverDelegate extends BroadcastReceiver {

    /**
     * Once set, this flag is never cleared, so a failed context or delegate lookup is not retried.
     */
    private boolean disabled = false;
    private BroadcastReceiver delegate = null;
    private Context context = null;

    protected abstract Context getContext();
    protected abstract BroadcastReceiver createDelegate(Context context);

    protected Intent transformIntent(Intent intent){
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (disabled)
            return;
        if (this.context == null)
            this.context = getContext();
        if (this.context == null) {
            disabled = true;
            return;
        }
        if (delegate == null)
            delegate = createDelegate(this.context);
        if (delegate == null) {
            disabled = true;
            return;
        }

        // A null result from transformIntent skips only this broadcast and leaves the receiver
        // enabled.
        intent = transformIntent(intent);
        if (intent == null)
            return;

        // Hand this receiver's pending result to the delegate; drop ours if the delegate consumed it.
        BroadcastReceiver.PendingResult result = com.melvabex.sandbox.reflect.android.content.BroadcastReceiver.getPendingResult.invoke(this);
        com.melvabex.sandbox.reflect.android.content.BroadcastReceiver.setPendingResult.invoke(delegate, result);
        MyLog.w("<BroadcastReceiverDelegate> %s, %s", delegate, intent);
        delegate.onReceive(this.context, intent);
        // A null result here means the delegate took the pending result (for example through
        // goAsync). Clearing ours then stops the framework from finishing the broadcast when this
        // onReceive returns, leaving the delegate responsible for finishing it.
        if (com.melvabex.sandbox.reflect.android.content.BroadcastReceiver.getPendingResult.invoke(delegate) == null) {
            com.melvabex.sandbox.reflect.android.content.BroadcastReceiver.setPendingResult.invoke(this, new Object[]{null});
        }
    }
}
