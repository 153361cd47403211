package com.melvabex.sandbox.statusbar;

import android.app.NotificationManager;

import java.util.Collection;

/**
 * Shows the sandboxed apps' notifications that NotificationRegistry holds in the device's status
 * bar, under the box's own package: each one is posted with its registry key as the tag, so
 * notifications of different users and packages with the same id stay apart.
 */
public class HostNotificationPoster implements NotificationListener {
    private final NotificationManager notificationManager;

    public HostNotificationPoster(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    @Override
    public void onNotificationPosted(AltStatusBarNotification sbn) {
        notificationManager.notify(sbn.getKey(), sbn.getNotificationId(), sbn.getNotification());
    }

    @Override
    public void onNotificationsRemoved(Collection<AltStatusBarNotification> sbns) {
        for (AltStatusBarNotification sbn : sbns) {
            notificationManager.cancel(sbn.getKey(), sbn.getNotificationId());
        }
    }
}
