package com.melvabex.sandbox.s.proxy;

import static com.melvabex.sandbox.utilities.SandboxIntents.decodePendingIntentProxy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.melvabex.sandbox.service.AltActivityManager;
import com.melvabex.sandbox.utilities.SandboxIntents.PendingIntentProxy;

/**
 * Handles proxy service intents
 */

public class PendingIntentServiceProxy extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent proxyIntent, int flags, int startId) {
        AltActivityManager altActivityManager = AltActivityManager.getInstance(this);
        if (proxyIntent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        PendingIntentProxy proxyInfo = decodePendingIntentProxy(proxyIntent, false);
        if (proxyInfo == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (proxyInfo.isTrustedCaller() && !altActivityManager.isUserBooted(proxyInfo.uid)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (proxyInfo.hasAlarmCount() && !altActivityManager.isPackageAllowed(proxyInfo.uid, proxyInfo.creator)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        altActivityManager.startServiceForUser(proxyInfo.uid, proxyInfo.intent);
        stopSelf();
        return START_NOT_STICKY;
    }
}
