package com.melvabex.sandbox.s.proxy;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.ixtatec.assistant.ContextHolder;
import com.melvabex.sandbox.SandboxLauncher;
import com.melvabex.sandbox.service.AltActivityManager;
import com.melvabex.sandbox.service.SandboxHost;

/**
 * Removes the foreground notification of other services by posting one
 * under the same id and then leaving the foreground state.
 */
public class ServiceNotificationRemover extends Service {


    public static void showForegroundNotification(Service service, int uid) {
        SandboxHost   application = (SandboxHost) SandboxLauncher.getApplication();
        Notification.Builder builder = new Notification.Builder(service.getApplicationContext());
        builder.setSmallIcon(application.getAppVersion());
        builder.setContentTitle("不可见通知");
        builder.setContentText("点击移除");
        PendingIntent pendingIntent = uid < 0 ? AltActivityManager.getInstance(service).getPendingIntent(uid) : ContextHolder.getInstance().getPendingIntentById(uid);
        builder.setContentIntent(pendingIntent);
        service.startForeground(218759168, builder.getNotification());

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            if (uid < 0) {
                service.startService(new Intent(service, ServiceNotificationRemover.class));
            } else {
                ContextHolder.getInstance().killProcess(uid);
            }
        }
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            SandboxHost   application = (SandboxHost) SandboxLauncher.getApplication();
            Notification.Builder builder = new Notification.Builder(getBaseContext());
            builder.setSmallIcon(application.getAppVersion());
            builder.setContentTitle("移除服务通知");
            builder.setContentText("移除服务通知");
            startForeground(218759168, builder.getNotification());
            stopForeground(true);
            stopSelf();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_NOT_STICKY;
    }

}
