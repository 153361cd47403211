package com.melvabex.fusionads.fanplus;

import android.app.Application;
import android.content.Context;

import com.ixtatec.assistant.AdBlacklist;
import com.ixtatec.assistant.Logger;

/**
 * Checks the app a Facebook slot depends on. A slot that names a package (with its store url and
 * a fallback placement) is only sent to Facebook when that package is installed on the device.
 */
public class AdsPackageHelper {
    private static Context appContext;

    public static void init(Application application) {
        appContext = application.getApplicationContext();
    }

    /**
     * True when the slot can go to Facebook: the named package is installed. Before init nothing
     * can be checked, and the slot is kept.
     */
    public static boolean configure(String name, String url, String fallbackId, int weight, String desc) {
        if (appContext == null) {
            return true;
        }
        boolean installed = AdBlacklist.getPackageInfo(appContext, name, 0) != null;
        Logger.info("ad_sdk", "fanplus " + name + " installed:" + installed + " (" + desc + ", weight " + weight
                + ", fallback " + fallbackId + ", " + url + ")");
        return installed;
    }
}
