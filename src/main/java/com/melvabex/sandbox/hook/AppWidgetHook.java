package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IInterface;

/**
 * Proxy for the "appwidget" service (IAppWidgetService). The calls below name the calling package; a
 * sandboxed package there is replaced with the host package, the one the system knows for this
 * process.
 */
public class AppWidgetHook extends BinderHookHandler {

    protected AppWidgetHook(Context context, IInterface origin) {
        super(context, origin, "appwidget");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("startListening", new SandboxPackageArgHook());
        methodHooks.put("stopListening", new SandboxPackageArgHook());
        methodHooks.put("allocateAppWidgetId", new SandboxPackageArgHook());
        methodHooks.put("deleteAppWidgetId", new SandboxPackageArgHook());
        methodHooks.put("deleteHost", new SandboxPackageArgHook());
        methodHooks.put("getAppWidgetViews", new SandboxPackageArgHook());
        methodHooks.put("getAppWidgetIdsForHost", new SandboxPackageArgHook());
        methodHooks.put("createAppWidgetConfigIntentSender", new SandboxPackageArgHook());
        methodHooks.put("updateAppWidgetIds", new SandboxPackageArgHook());
        methodHooks.put("updateAppWidgetOptions", new SandboxPackageArgHook());
        methodHooks.put("getAppWidgetOptions", new SandboxPackageArgHook());
        methodHooks.put("partiallyUpdateAppWidgetIds", new SandboxPackageArgHook());
        methodHooks.put("notifyAppWidgetViewDataChanged", new SandboxPackageArgHook());
        methodHooks.put("getInstalledProvidersForProfile", new SandboxPackageArgHook());
        methodHooks.put("getAppWidgetInfo", new SandboxPackageArgHook());
        methodHooks.put("hasBindAppWidgetPermission", new SandboxPackageArgHook());
        methodHooks.put("bindAppWidgetId", new SandboxPackageArgHook());
        methodHooks.put("requestPinAppWidget", new SandboxPackageArgHook());
    }
}
