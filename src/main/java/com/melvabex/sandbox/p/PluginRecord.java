package com.melvabex.sandbox.p;

/**
 * One loaded plugin: its files and the class loader over its APK.
 */
public class PluginRecord {
    public ClassLoader classLoader;
    public PluginInfo pluginInfo;
}
