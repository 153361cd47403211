package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IInterface;

/**
 * Proxy for a content provider reached from the sandbox. The calling package a provider call
 * carries as its first argument is the sandboxed app's; the provider sees the host package
 * instead.
 */
public class ContentProviderHook extends BinderHookHandler {

    public ContentProviderHook(Context context, IInterface origin) {
        super(context, origin, "content_provider");
    }

    protected ContentProviderHook(Context context, IInterface origin, String name) {
        super(context, origin, name);
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        // Every call below names the calling package first.
        methodHooks.put("query", MethodHook.firstArgHook());
        methodHooks.put("insert", MethodHook.firstArgHook());
        methodHooks.put("bulkInsert", MethodHook.firstArgHook());
        methodHooks.put("update", MethodHook.firstArgHook());
        methodHooks.put("delete", MethodHook.firstArgHook());
        methodHooks.put("applyBatch", MethodHook.firstArgHook());
        methodHooks.put("call", MethodHook.firstArgHook());
        methodHooks.put("openFile", MethodHook.firstArgHook());
        methodHooks.put("openAssetFile", MethodHook.firstArgHook());
        methodHooks.put("openTypedAssetFile", MethodHook.firstArgHook());
    }
}
