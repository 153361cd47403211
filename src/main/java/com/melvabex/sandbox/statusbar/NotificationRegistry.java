/*
 * Keeps sandboxed apps' notifications in one map keyed by each notification's key and tells
 * registered listeners about posts and removals. Posting stores the notification and, on API 20
 * and later, applies group rules: a group summary removes its group's children, and a child whose
 * summary is already stored stays in the map but is not reported. Cancelling removes either
 * everything for a user and package or one exact notification. Map changes happen while holding
 * the map's lock, and listeners are called after the lock is released, each call guarded so one
 * throwing listener does not stop the rest.
 */
package com.melvabex.sandbox.statusbar;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NotificationRegistry {
    private Context context;
    /**
     * Shared instance, created lazily by getInstance. The public constructor can still make
     * separate registries.
     */
    private static NotificationRegistry instance;
    private Map<String, AltStatusBarNotification> notifications;
    private List<NotificationListener> listeners;

    public NotificationRegistry(Context context) {
        this.context = context;
        notifications = new HashMap<>();
        listeners = new ArrayList<>();
    }

    /**
     * Synchronized so two threads cannot both create the instance. The application context is kept
     * rather than the caller's context, so a short-lived activity or service context is not
     * retained.
     */
    public static synchronized NotificationRegistry getInstance(Context context) {
        if (instance == null) instance = new NotificationRegistry(context.getApplicationContext());
        return instance;
    }

    /**
     * Removes every notification of the given user and package, whatever its id or tag. All
     * removed entries go out in a single removed callback, and nothing is reported if none
     * matched.
     */
    public void cancelById(int userId, String packageName) {
        List<AltStatusBarNotification> removed = new ArrayList<>();
        synchronized (notifications) {
            // Iterator.remove is used because removing through a HashMap while iterating it would
            // throw ConcurrentModificationException.
            Iterator<Map.Entry<String, AltStatusBarNotification>> iter = notifications
                    .entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, AltStatusBarNotification> entry = iter.next();
                AltStatusBarNotification sbn = entry.getValue();
                if (sbn.getUserId() == userId &&
                        TextUtils.equals(sbn.getPackageName(), packageName)) {
                    removed.add(sbn);
                    iter.remove();
                }
            }
        }
        if (removed.size() > 0) {
            notifyListenersRemoved(removed);
        }
    }

    /**
     * Removes only an entry matching all four values. TextUtils.equals treats two nulls as equal,
     * so a null tag matches a stored null tag.
     */
    public void cancelByDetails(int userId, String packageName, int id, String tag) {
        List<AltStatusBarNotification> removed = new ArrayList<>();
        synchronized (notifications) {
            Iterator<Map.Entry<String, AltStatusBarNotification>> iter = notifications
                    .entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, AltStatusBarNotification> entry = iter.next();
                AltStatusBarNotification sbn = entry.getValue();
                if (sbn.getUserId() == userId &&
                        TextUtils.equals(sbn.getPackageName(), packageName) &&
                        sbn.getNotificationId() == id &&
                        TextUtils.equals(sbn.getTag(), tag)) {
                    removed.add(sbn);
                    iter.remove();
                }
            }
        }
        if (removed.size() > 0) {
            notifyListenersRemoved(removed);
        }
    }

    /**
     * A listener already in the list is ignored, so it is not called twice for one event.
     */
    public void addListener(NotificationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void postNotification(AltStatusBarNotification sbn) {
        List<AltStatusBarNotification> removed = null;
        synchronized (notifications) {
            // The notification is stored before the group checks run. As a result a reposted key
            // replaces the old entry, and even a hidden child remains in the map.
            notifications.put(sbn.getKey(), sbn);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                // posting a group summary drops the children of that group
                if (isGroupSummary(sbn)) {
                    // Returns null when the group had no children, which skips the removed
                    // callback below.
                    removed = removeGroupChildren(sbn.getNotification().getGroup());
                } else if (isGroupChild(sbn)) {
                    if (findGroupSummary(sbn.getNotification().getGroup()) != null) {
                        // a child of an already posted group summary is hidden by it,
                        // so listeners are not told about it
                        return;
                    }
                }
            }
        }
        if (removed  != null) {
            notifyListenersRemoved(removed);
        }
        // When a summary is posted, listeners hear about its removed children before the summary
        // itself arrives.
        notifyListenersPosted(sbn);
    }

    private void notifyListenersPosted(AltStatusBarNotification sbn) {
        for (int i = 0; i < listeners.size(); i++) {
            try {
                listeners.get(i).onNotificationPosted(sbn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyListenersRemoved(Collection<AltStatusBarNotification> sbns) {
        for (int i = 0; i < listeners.size(); i++) {
            try {
                listeners.get(i).onNotificationsRemoved(sbns);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A summary needs both a group key and FLAG_GROUP_SUMMARY. isGroupChild is the same test with
     * the flag clear, so a notification with no group is neither.
     */
    @TargetApi(20)
    private boolean isGroupSummary(AltStatusBarNotification sbn) {
        Notification notification = sbn.getNotification();

        return (notification.getGroup() != null) &&
                ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
    }

    @TargetApi(20)
    private boolean isGroupChild(AltStatusBarNotification sbn) {
        Notification notification = sbn.getNotification();

        return (notification.getGroup() != null) &&
                ((notification.flags & Notification.FLAG_GROUP_SUMMARY) == 0);
    }

    @TargetApi(20)
    private List<AltStatusBarNotification> removeGroupChildren(String groupKey) {
        List<AltStatusBarNotification> removed = new ArrayList<>();
        Iterator<Map.Entry<String, AltStatusBarNotification>> iter = notifications.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<String, AltStatusBarNotification> entry = iter.next();
            AltStatusBarNotification sbn = entry.getValue();

            if (TextUtils.equals(groupKey, sbn.getNotification().getGroup()) &&
                    isGroupChild(sbn)) {
                removed.add(sbn);
                iter.remove();
            }
        }

        return (removed.size() == 0) ? null : removed;
    }

    @TargetApi(20)
    private AltStatusBarNotification findGroupSummary(String groupKey) {
        for (AltStatusBarNotification sbn : notifications.values()) {
            if (TextUtils.equals(sbn.getNotification().getGroup(), groupKey) &&
                    isGroupSummary(sbn)) {
                return sbn;
            }
        }
        return null;
    }
}
