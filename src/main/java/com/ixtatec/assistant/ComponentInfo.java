package com.ixtatec.assistant;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;

/**
 * The outside app that opened an activity, kept with the session it started.
 */
public class ComponentInfo {
    private final String packageName;

    private ComponentInfo(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public static class Factory {
        /**
         * The app that started the activity for a result, else the referrer the system gives; null
         * when neither is known or it is this app itself.
         */
        public static ComponentInfo create(Activity activity) {
            String caller = activity.getCallingPackage();
            if (caller == null && Build.VERSION.SDK_INT >= 22) {
                Uri referrer = activity.getReferrer();
                caller = referrer != null ? referrer.getHost() : null;
            }
            if (caller == null || caller.equals(activity.getPackageName())) {
                return null;
            }
            return new ComponentInfo(caller);
        }
    }
}
