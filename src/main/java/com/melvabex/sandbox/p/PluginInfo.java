package com.melvabex.sandbox.p;

/**
 * Where one installed plugin lives: its folder under app_gameassist/builtin and the files in it
 * (1.apk, 1.dex, 1.odex, lib/, files/), and whether its dex holds classes outside
 * com.gameassist., which then override the game's own.
 */
public class PluginInfo {
    private String pluginDir;
    private String libDir;
    private String filesDir;
    private String apkPath;
    private String dexPath;
    private String odexPath;
    private boolean needOverride;

    public String getPluginDir() {
        return pluginDir;
    }

    public void setPluginDir(String pluginDir) {
        this.pluginDir = pluginDir;
    }

    public void setLibDir(String libDir) {
        this.libDir = libDir;
    }

    public void setFilesDir(String filesDir) {
        this.filesDir = filesDir;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    public void setDexPath(String dexPath) {
        this.dexPath = dexPath;
    }

    public String getDexPath() {
        return dexPath;
    }

    public void setOdexPath(String odexPath) {
        this.odexPath = odexPath;
    }

    /**
     * The plugin's code is loaded from its APK, as installPlugin loads it.
     */
    public String getSourcePath() {
        return apkPath;
    }

    public String getOptimizedPath() {
        return odexPath;
    }

    public String getLibraryPath() {
        return libDir;
    }

    public boolean needOverride() {
        return needOverride;
    }

    public void setNeedOverride(boolean needOverride) {
        this.needOverride = needOverride;
    }
}
