package com.melvabex.sandbox.statusbar;

import java.util.Collection;

/**
 * Told by NotificationRegistry when a sandboxed app's notification is posted or removed.
 */
public interface NotificationListener {

    void onNotificationPosted(AltStatusBarNotification sbn);

    void onNotificationsRemoved(Collection<AltStatusBarNotification> sbns);
}
