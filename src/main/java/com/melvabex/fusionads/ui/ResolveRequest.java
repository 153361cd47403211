package com.melvabex.fusionads.ui;

import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * One click to resolve: the package expected at the end (the url, which is also the cache key),
 * the click addresses to follow, the time limits, extras for the hooks, and where the result goes.
 * As AdClickResolver uses the limits: connectTimeout is the wait for a result over all addresses,
 * writeTimeout each connection's connect timeout, readTimeout each address's read and total time,
 * maxTotalTime how long a found link stays cached.
 */
public class ResolveRequest {

    public interface ResultCallback {
        void onResult(ResolveRequest request, boolean succeeded, Uri resolvedUri, String packageName, boolean fromCache);
    }

    private String url;
    private final List<String> hosts = new ArrayList<>();
    private long connectTimeout = 15000;
    private long readTimeout = 10000;
    private long writeTimeout = 5000;
    private long maxTotalTime = 30 * 60 * 1000;
    private final Bundle extras = new Bundle();
    private volatile ResultCallback callback;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Iterable<String> getWhitelistHosts() {
        return hosts;
    }

    public void addHosts(List<String> urls) {
        if (urls != null) {
            hosts.addAll(urls);
        }
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public long getWriteTimeout() {
        return writeTimeout;
    }

    public long getMaxTotalTime() {
        return maxTotalTime;
    }

    public Bundle getExtras() {
        return extras;
    }

    public ResultCallback getCallback() {
        return callback;
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }
}
