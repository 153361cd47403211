package com.ixtatec.assistant.sdk;

import android.app.Application;
import android.app.PendingIntent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ixtatec.assistant.AdManager;
import com.ixtatec.assistant.AnalyticsTracker;
import com.ixtatec.assistant.AppStartTracker;
import com.ixtatec.assistant.sandbox.SandboxInfoFactory;
import com.melvabex.sandbox.service.SandboxHost;
import com.melvabex.sandbox.utilities.ConfigPreferences;
import com.ixtatec.assistant.BoxPrefs;
import com.ixtatec.assistant.ChannelIdReader;
import com.ixtatec.assistant.ConfigManager;
import com.ixtatec.assistant.SessionTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * The box's Application. The instance is kept from construction on, so that providers created
 * before onCreate (AccountInfoProvider computes its authority while its class loads) can use it.
 */
public class BoxApplication extends Application implements SandboxHost {
    private static BoxApplication instance;

    /**
     * Version code of the plugin APK bundled in the assets; an external plugin must be newer.
     */
    public static int pluginVersionCode;

    public BoxApplication() {
        instance = this;
    }

    public static BoxApplication getInstance() {
        return instance;
    }

    /**
     * The sandbox user the game is installed for.
     */
    public int getSandboxUserId() {
        return 0;
    }

    // What the sandbox engine asks of its host (SandboxHost).

    @Override
    public PendingIntent createPendingIntent(int scope, String creatorPackage, int uid, String action, PendingIntent originalIntent) {
        return originalIntent;
    }

    /** The small icon of the engine's notifications. */
    @Override
    public int getAppVersion() {
        return android.R.drawable.sym_def_app_icon;
    }

    @Override
    public String getHostPackage() {
        return getPackageName();
    }

    /** The message shown when a shortcut's game is not there. */
    @Override
    public int getUserId() {
        return R.string.MainStartFragment_str_no_install_game;
    }

    @Override
    public boolean isDebuggable() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public boolean isSandboxed() {
        return false;
    }

    @Override
    public ConfigPreferences.ConfigListener getSettings() {
        return SandboxInfoFactory.createDefaults(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BoxPrefs.init(this);
        ConfigManager.setChannel(ChannelIdReader.getChannel(this));
        ConfigManager.setDebugEnabled((getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        AppStartTracker.incrementStartCount(this);
        AppStartTracker.recordFirstStartTime(this);
        // The tracker and Facebook ids are the manifest's TRACKER_ID and FACEBOOK_ID meta-data.
        Map<String, String> trackerIds = new HashMap<>();
        try {
            Bundle meta = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            trackerIds.put("TRACKER_ID", meta.getString("TRACKER_ID"));
            trackerIds.put("FACEBOOK_ID", meta.getString("FACEBOOK_ID"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        AnalyticsTracker.init(this, trackerIds);
        SessionTracker.initialize(this, trackerIds.get("FACEBOOK_ID"));
        // Ads: once per process (a second AdManager.init throws).
        if (AdManager.getAppContext() == null) {
            AdManager.init(this);
        }
        // Ad events go to the app's analytics.
        AdManager.registerAdListener(AnalyticsTracker::logEvent);
    }
}
