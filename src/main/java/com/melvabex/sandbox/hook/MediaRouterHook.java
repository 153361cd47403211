/*
 * Proxies the media_router service and applies a PackageNameArgHook to argument index 1 of
 * registerClientAsUser.
 */
package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IInterface;

public class MediaRouterHook extends BinderHookHandler {

    protected MediaRouterHook(Context context, IInterface origin) {
        super(context, origin, "media_router");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("registerClientAsUser", new MethodHook.PackageNameArgHook(1));
    }
}
