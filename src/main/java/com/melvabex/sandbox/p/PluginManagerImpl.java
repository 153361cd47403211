package com.melvabex.sandbox.p;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.melvabex.sandbox.r.android.app.LoadedApk;
import com.melvabex.sandbox.utilities.MyLog;

import java.util.HashMap;

/**
 * Brings the plugins installed for a game into its process: before the game's Application is made
 * the game's class loader is rebuilt when a plugin overrides game classes, and once it is made each
 * plugin gets a class loader over its APK whose parent is the game's.
 */
public class PluginManagerImpl {

    public static final ApplicationLoadCallback beforeApplicationMade = new ApplicationLoadCallback();

    public static class ApplicationLoadCallback {
        private HashMap<String, PluginRecord> plugins = new HashMap<String, PluginRecord>();

        /**
         * packageInfo is the game's LoadedApk.
         */
        public void onPackageLoaded(Object packageInfo, String nativeLibDir) {
            ApplicationInfo appInfo = LoadedApk.mApplicationInfo.get(packageInfo);
            if (appInfo == null) {
                return;
            }
            ClassLoader classLoader = PluginHelper.createClassLoader(appInfo, null, nativeLibDir);
            if (classLoader != null) {
                LoadedApk.mClassLoader.set(packageInfo, classLoader);
                MyLog.w("<PluginManagerImpl> class loader of %s replaced", appInfo.packageName);
            }
        }

        public void onApplicationLoaded(Object packageInfo, Application application) {
            if (application == null) {
                return;
            }
            plugins = PluginHelper.loadAllPlugins(application.getApplicationInfo(),
                    application.getClassLoader());
            MyLog.w("<PluginManagerImpl> %d plugins loaded for %s", plugins.size(),
                    application.getPackageName());
        }
    }
}
