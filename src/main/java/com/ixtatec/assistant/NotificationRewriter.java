package com.ixtatec.assistant;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.melvabex.sandbox.utilities.MyLog;

/**
 * Makes a notification built by a sandboxed app fit to be posted by the box itself. The app's
 * small icon is a resource id of the app's own package, which the device can not resolve under
 * the box's package, so it is drawn into a bitmap icon (the box's icon when the app's can not be
 * loaded); custom views inflated from the app's package are dropped, so the standard layout is
 * built from the notification's texts instead.
 */
public class NotificationRewriter {

    /**
     * The process-hook path: the notification is kept in the sandbox's notification record and
     * posted later by the box. A foreground service's notification stays ongoing.
     */
    public static Notification finishNotification(Context context, String packageName,
                                                  Notification notification, boolean foregroundService) {
        Notification result = rewriteForHost(context, packageName, notification);
        if (foregroundService) {
            result.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        }
        return result;
    }

    /**
     * The direct path: the rewritten notification is sent to the system's notification service
     * in place of the app's, under the box's package.
     */
    public static Notification rewriteNotification(Context context, String packageName, int id, String tag,
                                                   Notification notification, boolean foregroundService) {
        MyLog.d("<rewriteNotification> %s id %d tag %s", packageName, id, tag);
        return finishNotification(context, packageName, notification, foregroundService);
    }

    /**
     * Posts quietly: no sound, vibration or lights.
     */
    public static Notification stripNotificationAlerts(Notification notification) {
        if (notification != null) {
            notification.defaults = 0;
            notification.sound = null;
            notification.vibrate = null;
            notification.flags &= ~Notification.FLAG_SHOW_LIGHTS;
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        }
        return notification;
    }

    private static Notification rewriteForHost(Context context, String packageName, Notification notification) {
        // The box's own notifications, and releases without Icon (before 24 there is no public
        // way to rebuild a notification), are left as they are.
        if (TextUtils.equals(packageName, context.getPackageName())
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return notification;
        }
        try {
            Notification.Builder builder = Notification.Builder.recoverBuilder(context, notification);
            builder.setSmallIcon(loadSmallIcon(context, packageName, notification));
            if (isForeignView(context, notification.contentView)) {
                builder.setCustomContentView(null);
            }
            if (isForeignView(context, notification.bigContentView)) {
                builder.setCustomBigContentView(null);
            }
            if (isForeignView(context, notification.headsUpContentView)) {
                builder.setCustomHeadsUpContentView(null);
            }
            return builder.build();
        } catch (Exception e) {
            MyLog.e("<rewriteNotification> %s: %s", packageName, e);
            return notification;
        }
    }

    private static boolean isForeignView(Context context, RemoteViews views) {
        return views != null && !TextUtils.equals(views.getPackage(), context.getPackageName());
    }

    /**
     * The app's small icon as a bitmap, read from the app's resources: those of the process's
     * application when it is the app, else the package manager's (which the hooks answer for
     * sandboxed packages). Falls back to the box's icon.
     */
    private static Icon loadSmallIcon(Context context, String packageName, Notification notification) {
        Icon smallIcon = notification.getSmallIcon();
        int resId = notification.icon;
        if (smallIcon != null && smallIcon.getType() == Icon.TYPE_RESOURCE) {
            resId = smallIcon.getResId();
        } else if (smallIcon != null) {
            // A bitmap, data or uri icon does not depend on the app's package.
            return smallIcon;
        }
        if (resId != 0) {
            try {
                Resources resources;
                Application application = ContextHolder.getInstance() != null
                        ? ContextHolder.getInstance().getInitialApplication() : null;
                if (application != null && TextUtils.equals(application.getPackageName(), packageName)) {
                    resources = application.getResources();
                } else {
                    resources = context.getPackageManager().getResourcesForApplication(packageName);
                }
                Drawable drawable = resources.getDrawable(resId);
                Bitmap bitmap = ContextHolder.createIcon(drawable, context);
                return Icon.createWithBitmap(bitmap);
            } catch (Exception e) {
                MyLog.w("<rewriteNotification> no icon %d of %s: %s", resId, packageName, e);
            }
        }
        int boxIcon = context.getApplicationInfo().icon;
        return boxIcon != 0 ? Icon.createWithResource(context, boxIcon)
                : Icon.createWithResource("android", android.R.drawable.sym_def_app_icon);
    }
}
