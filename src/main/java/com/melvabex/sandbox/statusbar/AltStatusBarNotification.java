/*
 * Holds one notification that a sandboxed app posted, identified by user id, package name,
 * notification id and tag. The constructor builds a string key from those four values once, so map
 * lookups later use that fixed key. It also wraps the given context so that context's package
 * manager is a PackageQuery for that user. Instances sort by the notification's post time, newest
 * first, through compareWhen.
 */
package com.melvabex.sandbox.statusbar;

import android.app.Notification;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import com.melvabex.sandbox.service.NotificationService;
import com.melvabex.sandbox.utilities.PackageQuery;

/**
 * Represents a notification posted by an app inside the sandbox
 */
public class AltStatusBarNotification implements Comparable {

    private int userId;
    private String packageName;
    private int notificationId;
    private String tag;
    private Notification notification;
    private String key;
    private Context context;
    private NotificationService sandboxService;


    /**
     * The tag may be null, and String.format then writes it into the key as the text null.
     */
    public AltStatusBarNotification(NotificationService service, Context context, int userId,
                                    String packageName, int notificationId,String tag, Notification notification)
            throws PackageManager.NameNotFoundException {
        this.sandboxService = service;
        this.userId = userId;
        this.packageName = packageName;
        this.notificationId = notificationId;
        this.tag = tag;
        this.notification = notification;
        this.context = new PackageContextWrapper(context, userId);
        this.key = buildKey();
    }


    /**
     * Joins the fields with bars: user 0, package a.b, id 7 and tag x give 0|a.b|7|x. Two
     * notifications with the same four values share a key, so one replaces the other in a map.
     */
    private String buildKey() {
        return String.format("%d|%s|%d|%s", userId, packageName, notificationId, tag);
    }

    public int getUserId() {
        return userId;
    }

    /**
     * Returns -1 when this notification's when is later than the other's, so sorting puts newer
     * ones first. For example, this when 200 against another when 100 gives -1.
     */
    public int compareWhen(AltStatusBarNotification another) {
        long thisWhen = getNotification().when;
        long thatWhen = another.getNotification().when;
        return thatWhen < thisWhen ? -1 : (thatWhen == thisWhen ? 0 : 1);
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public int compareTo(Object another) {
        // Any argument that is not an AltStatusBarNotification throws ClassCastException.
        return compareWhen((AltStatusBarNotification) another);
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getTag() {
        return tag;
    }

    public Notification getNotification() {
        return notification;
    }

    public String getKey() {
        return key;
    }

    public static class PackageContextWrapper extends ContextWrapper {

        private PackageQuery virtualPackageManager;

        /**
         * The PackageQuery is built once per wrapper for the given user id, and every
         * getPackageManager call returns that same instance.
         */
        public PackageContextWrapper(Context base, int userId) {
            super(base);
            this.virtualPackageManager = new PackageQuery(base, userId);
        }

        @Override
        public PackageManager getPackageManager() {
            return virtualPackageManager;
        }
    }
}
