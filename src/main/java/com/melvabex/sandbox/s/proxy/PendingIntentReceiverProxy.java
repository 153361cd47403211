package com.melvabex.sandbox.s.proxy;

import static com.melvabex.sandbox.utilities.SandboxIntents.decodePendingIntentProxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvabex.sandbox.service.AltActivityManager;
import com.melvabex.sandbox.utilities.SandboxIntents.PendingIntentProxy;

public class PendingIntentReceiverProxy extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AltActivityManager manager = AltActivityManager.getInstance(context);
        if (intent != null) {
            PendingIntentProxy proxyInfo = decodePendingIntentProxy(intent, false);
            if (proxyInfo == null) {
                return;
            }
            if (proxyInfo.isTrustedCaller() && !manager.isUserBooted(proxyInfo.uid)) {
                return;
            }
            if (proxyInfo.hasAlarmCount() && !manager.isPackageAllowed(proxyInfo.uid, proxyInfo.creator)) {
                return;
            }
            if (proxyInfo.intent != null) {
                if ("com.whatsapp.messaging.MessageService.LOGOUT_ACTION".equals(proxyInfo.intent.getAction()))
                    return;
                if ("com.whatsapp.messaging.bc.LOGOUT_ACTION".equals(proxyInfo.intent.getAction()))
                    return;
            }
            manager.sendIntentBroadcast(proxyInfo.uid, proxyInfo.intent);
        }

    }
}
