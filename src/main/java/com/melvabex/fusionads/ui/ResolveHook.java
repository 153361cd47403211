package com.melvabex.fusionads.ui;

import android.net.Uri;

/**
 * Watches one click address being resolved for a request, and may rewrite each address before
 * it is opened.
 */
public interface ResolveHook {
    String rewriteUrl(ResolveRequest request, String url, int redirects);

    void onError(ResolveRequest request, int statusCode, String msg);

    void onFinish(ResolveRequest request, Uri finalUri);

    void onProgress(ResolveRequest request, String url);
}
