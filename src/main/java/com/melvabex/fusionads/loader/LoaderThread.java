/*
 * Lazily starts one background thread named "ad_loader" whose looper receives the loaders' posted
 * work; getInstance is synchronized, so only one is created.
 */
package com.melvabex.fusionads.loader;

import android.os.Handler;
import android.os.HandlerThread;

public class LoaderThread extends HandlerThread {

    public Handler handler;

    private static LoaderThread instance;

    private LoaderThread(String tag) {
        super(tag);
    }

    public synchronized static LoaderThread getInstance() {
        if (instance == null) {
            instance = new LoaderThread("ad_loader");
            instance.start();
            instance.handler = new Handler(instance.getLooper());
        }

        return instance;
    }

}
