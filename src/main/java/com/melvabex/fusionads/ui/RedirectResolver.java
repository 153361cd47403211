package com.melvabex.fusionads.ui;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Follows one click address through its HTTP redirects until it reaches a store link
 * (market://details?id=..., or a Play web page of an app, turned into that form). Yields the store
 * link, or null when the chain ends elsewhere, fails or runs out of time.
 */
public class RedirectResolver implements Callable<Uri> {

    public interface ResolveListener {
        String rewriteUrl(String url, int redirects);

        void onError(int statusCode, String msg);

        void onFinish(Uri finalUri);

        void onProgress(String url);
    }

    private static final int MAX_REDIRECTS = 10;

    private final String url;
    private final ResolveListener listener;
    private long totalTimeout = 10000;
    private int connectTimeout = 5000;
    private int readTimeout = 10000;

    public RedirectResolver(Context context, String url, ResolveListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public void setTotalTimeout(long totalTimeout) {
        this.totalTimeout = totalTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    @Override
    public Uri call() {
        long deadline = System.currentTimeMillis() + totalTimeout;
        String current = url;
        try {
            for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
                current = listener.rewriteUrl(current, redirects);
                listener.onProgress(current);
                Uri storeUri = toStoreUri(current);
                if (storeUri != null) {
                    listener.onFinish(storeUri);
                    return storeUri;
                }
                if (System.currentTimeMillis() > deadline) {
                    listener.onError(-1, "timeout");
                    return null;
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
                int code;
                String location;
                try {
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(connectTimeout);
                    connection.setReadTimeout(readTimeout);
                    code = connection.getResponseCode();
                    location = connection.getHeaderField("Location");
                } finally {
                    connection.disconnect();
                }
                if (code < 300 || code >= 400 || location == null) {
                    listener.onError(code, "no store link");
                    return null;
                }
                // A Location with a scheme (market:, https:) is taken as it is, else it is relative.
                current = Uri.parse(location).getScheme() != null ? location
                        : new URL(new URL(current), location).toString();
            }
            listener.onError(-1, "too many redirects");
        } catch (IOException | RuntimeException e) {
            listener.onError(-1, e.toString());
        }
        return null;
    }

    private static Uri toStoreUri(String url) {
        Uri uri = Uri.parse(url);
        if ("market".equals(uri.getScheme())) {
            return uri;
        }
        if ("play.google.com".equals(uri.getHost()) && "/store/apps/details".equals(uri.getPath())) {
            return Uri.parse("market://details?" + uri.getEncodedQuery());
        }
        return null;
    }
}
