package com.melvabex.sandbox.p;

import android.content.pm.ApplicationInfo;

import com.melvabex.sandbox.utilities.MyLog;

import java.io.File;
import java.util.HashMap;

/**
 * Picks the dex that goes on the game's class path next to its APK: the classes.dex extracted from
 * the one plugin whose classes override the game's (PluginInfo.needOverride). It fails when no
 * such plugin has an extracted dex, or when several do, since one extra dex can hold only one.
 */
public class OptimizeHelper {
    private File optimizedDex;
    private boolean failed;

    public OptimizeHelper(ApplicationInfo ai, HashMap<String, PluginInfo> plugins) {
        for (PluginInfo info : plugins.values()) {
            if (!info.needOverride()) {
                continue;
            }
            File dex = new File(info.getDexPath());
            if (!dex.exists()) {
                continue;
            }
            if (optimizedDex != null) {
                MyLog.e("<OptimizeHelper> %s: more than one plugin overrides classes (%s, %s)",
                        ai.packageName, optimizedDex, dex);
                failed = true;
                return;
            }
            optimizedDex = dex;
        }
        failed = optimizedDex == null;
    }

    public boolean isFailed() {
        return failed;
    }

    /**
     * The game keeps its own class loader's parent; the plugin dex is added beside the APK.
     */
    public boolean shouldStripParent() {
        return false;
    }

    public boolean isDexSeparate() {
        return true;
    }

    public File getOptimizedDex() {
        return optimizedDex;
    }
}
