package com.melvabex.sandbox.s.proxy;

import com.melvabex.sandbox.alt.client.AltClient;
import static com.melvabex.sandbox.utilities.SandboxIntents.decodePendingIntentProxy;
import static com.melvabex.sandbox.utilities.SandboxIntents.mergePendingIntentExtras;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melvabex.sandbox.service.AltActivityManager;
import com.melvabex.sandbox.utilities.SandboxIntents.PendingIntentProxy;

/**
 * Handles proxy activity intents
 */
public class PendingIntentActivityProxy extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AltActivityManager altActivityManager = AltActivityManager.getInstance(this);
        PendingIntentProxy proxyInfo = decodePendingIntentProxy(getIntent(), true);
        if (proxyInfo != null) {
            if (proxyInfo.isTrustedCaller() && !altActivityManager.isUserBooted(proxyInfo.uid)) {
                finish();
                return;
            }
            if (proxyInfo.hasAlarmCount() && !altActivityManager.isPackageAllowed(proxyInfo.uid, proxyInfo.creator)) {
                finish();
                return;
            }
            proxyInfo.intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            if (proxyInfo.binder != null && !isTaskRoot()) {
                mergePendingIntentExtras(proxyInfo.intent, getClassLoader());
                altActivityManager.startActivityAsUser(this, proxyInfo.uid, AltClient.Stub.asInterface(proxyInfo.client), proxyInfo.binder, null, proxyInfo.intent, null, -1);
            } else {
                mergePendingIntentExtras(proxyInfo.intent, getClassLoader());
                altActivityManager.startActivityAsUser(this, proxyInfo.uid, null, null, null, proxyInfo.intent, null, -1);
            }
        }
        finish();

    }
}
