package com.ixtatec.assistant;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The process's one Volley request queue (HttpURLConnection, a disk cache in the cache folder),
 * made and started on the first init.
 */
public class RequestQueueHolder {
    private static RequestQueue requestQueue;

    public static synchronized void init(Context context) {
        if (requestQueue == null) {
            File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
            requestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
    }

    public static synchronized RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
