/*
 * Returns the installed packages without the system flag, passing the caller's PackageManager
 * query flags through.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 用来对PackageManager进一步的封装
 */
public class PackageUtils {
    /**
     * get third party packages
     */
    public static synchronized List<PackageInfo> getThirdPartyPackages(Context context, int flags) {
        // The method is synchronized on the class, so concurrent calls run one at a time.
        List<PackageInfo> packages = new ArrayList<>();
        try {
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> packageInfo = pm.getInstalledPackages(flags);
            for (int i = 0; i < packageInfo.size(); i++) {
                PackageInfo pi = packageInfo.get(i);
                // Apps in the system image carry FLAG_SYSTEM even after an update, so they are
                // left out.
                if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    packages.add(pi);
                }
            }
        } catch (Exception e) {
            // Any exception stops the scan and returns the packages collected so far, possibly an
            // empty list.
            e.printStackTrace();
        }
        return packages;
    }

}
