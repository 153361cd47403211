package com.melvabex.fusionads.ui;

import android.net.Uri;

import java.lang.ref.WeakReference;

/**
 * Hands a resolve result to the forwarding screen while it is still open; holds it weakly, so a
 * pending resolve does not keep a closed screen alive.
 */
public class ForwardingResultCallback implements ResolveRequest.ResultCallback {
    private final WeakReference<GPForwardActivity> activityRef;

    public ForwardingResultCallback(GPForwardActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onResult(ResolveRequest request, boolean succeeded, Uri resolvedUri, String packageName, boolean fromCache) {
        GPForwardActivity activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            activity.onResult(request, succeeded, resolvedUri, packageName, fromCache);
        }
    }
}
