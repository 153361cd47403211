package com.melvabex.fusionads;

import android.os.SystemClock;
import android.util.SparseArray;

import com.ixtatec.assistant.Logger;

/**
 * Brackets each page load: notes when a page's load starts and logs how long it took at its end.
 */
public class MountHook {
    private static final SparseArray<Long> startTimes = new SparseArray<>();

    public static synchronized void onLoadStart(int pageId) {
        startTimes.put(pageId, SystemClock.elapsedRealtime());
        Logger.debug("ad_sdk", "load start, page " + pageId);
    }

    public static synchronized void onLoadEnd(int pageId) {
        Long start = startTimes.get(pageId);
        startTimes.remove(pageId);
        Logger.debug("ad_sdk", "load end, page " + pageId
                + (start == null ? "" : ", " + (SystemClock.elapsedRealtime() - start) + " ms"));
    }
}
