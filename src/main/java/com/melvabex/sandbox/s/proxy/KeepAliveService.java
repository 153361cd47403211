package com.melvabex.sandbox.s.proxy;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.melvabex.sandbox.service.AltActivityManager;
import com.melvabex.sandbox.utilities.SandboxConstants;

import java.util.HashMap;
import java.util.Map;

public class KeepAliveService extends Service {

    private Map<Integer, ContentProviderClient> providerClients;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        providerClients = new HashMap<>();
        ServiceNotificationRemover.showForegroundNotification(this, -1);

        if (!AltActivityManager.isStarted()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AltActivityManager.getInstance(getBaseContext()).setKeepAliveService(KeepAliveService.this);
                }
            }).start();
        } else {
            AltActivityManager.getInstance(getBaseContext()).setKeepAliveService(this);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        for (ContentProviderClient client : providerClients.values()) {
            if (client != null) {
                client.release();
            }
        }
        providerClients.clear();
        super.onDestroy();
    }


    /**
     * Releases the provider client held for the given user.
     */
    public void releaseProvider(int userId) {
        ContentProviderClient client = providerClients.get(userId);
        if (client != null) {
            client.release();
            providerClients.remove(userId);
        }
    }


    /**
     * Holds an unstable client to the provider of the given user.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void acquireProvider(ComponentName info, int userId) {
        if (providerClients.get(userId) == null) {
            String authority = SandboxConstants.DEFAULT_SANDBOX_NAME + userId;
            Uri authUri = Uri.parse("content://" + authority);
            ContentResolver resolver = getContentResolver();
            ContentProviderClient client = resolver.acquireUnstableContentProviderClient(authUri);

            providerClients.put(userId, client);
        }
    }

}
