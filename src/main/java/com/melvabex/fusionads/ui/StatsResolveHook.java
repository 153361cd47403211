package com.melvabex.fusionads.ui;

import android.content.Context;
import android.net.Uri;

import com.ixtatec.assistant.AdEventLogger;
import com.ixtatec.assistant.AdEventNames;
import com.ixtatec.assistant.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs how a click address resolved: one event per address with the request's package, page and
 * ad source, the number of redirects, and the store link or the error.
 */
public class StatsResolveHook implements ResolveHook {
    private final String target;
    private int redirects;

    public StatsResolveHook(Context context, String target) {
        this.target = target;
    }

    @Override
    public String rewriteUrl(ResolveRequest request, String url, int redirects) {
        this.redirects = redirects;
        return url;
    }

    @Override
    public void onError(ResolveRequest request, int statusCode, String msg) {
        Map<String, String> param = params(request, false);
        param.put("errorCode", String.valueOf(statusCode));
        param.put("errorMessage", msg);
        AdEventLogger.logEvent(AdEventNames.adClickResolveEvent, param);
    }

    @Override
    public void onFinish(ResolveRequest request, Uri finalUri) {
        Map<String, String> param = params(request, true);
        param.put("finalUrl", String.valueOf(finalUri));
        AdEventLogger.logEvent(AdEventNames.adClickResolveEvent, param);
    }

    @Override
    public void onProgress(ResolveRequest request, String url) {
        Logger.info("AdResolver", target + " -> " + url);
    }

    private Map<String, String> params(ResolveRequest request, boolean result) {
        Map<String, String> param = new HashMap<>();
        param.put("pkgName", request.getExtras().getString("pkgName"));
        param.put("pageId", request.getExtras().getString("pageId"));
        param.put("adSource", request.getExtras().getString("adSource"));
        param.put("clickUrl", target);
        param.put("redirects", String.valueOf(redirects));
        param.put("result", String.valueOf(result));
        AdEventLogger.addChannel(param);
        return param;
    }
}
