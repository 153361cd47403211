package com.ixtatec.assistant.sdk;

import android.app.Application;

import com.ixtatec.assistant.AdManager;
import com.ixtatec.assistant.AppStartTracker;
import com.ixtatec.assistant.BoxPrefs;
import com.ixtatec.assistant.ChannelIdReader;
import com.ixtatec.assistant.ConfigManager;

/**
 * The box's Application. The instance is kept from construction on, so that providers created
 * before onCreate (AccountInfoProvider computes its authority while its class loads) can use it.
 */
public class BoxApplication extends Application {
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

    @Override
    public void onCreate() {
        super.onCreate();
        BoxPrefs.init(this);
        ConfigManager.setChannel(ChannelIdReader.getChannel(this));
        ConfigManager.setDebugEnabled((getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        AppStartTracker.incrementStartCount(this);
        AppStartTracker.recordFirstStartTime(this);
        // Ads: once per process (a second AdManager.init throws).
        if (AdManager.getAppContext() == null) {
            AdManager.init(this);
        }
    }
}
