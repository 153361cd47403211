package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IInterface;

import java.lang.reflect.Method;

/**
 * Proxy for a provider the sandbox serves for one of its own packages. Such a provider expects
 * that package as the caller, so the calling package argument is set to it rather than to the
 * host package.
 */
public class PackageNameProviderHook extends ContentProviderHook {
    private String callingPackage;

    public PackageNameProviderHook(Context context, IInterface origin, String callingPackage) {
        super(context, origin, "content_provider");
        this.callingPackage = callingPackage;
    }

    @Override
    protected void installHooks() {
        // Runs inside the super constructor, before callingPackage is set; the hooks read the
        // field only when a call arrives.
        methodHooks.put("query", new CallingPackageHook());
        methodHooks.put("insert", new CallingPackageHook());
        methodHooks.put("bulkInsert", new CallingPackageHook());
        methodHooks.put("update", new CallingPackageHook());
        methodHooks.put("delete", new CallingPackageHook());
        methodHooks.put("applyBatch", new CallingPackageHook());
        methodHooks.put("call", new CallingPackageHook());
        methodHooks.put("openFile", new CallingPackageHook());
        methodHooks.put("openAssetFile", new CallingPackageHook());
        methodHooks.put("openTypedAssetFile", new CallingPackageHook());
    }

    private class CallingPackageHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
            // Only a null or String first argument is a calling package.
            if (args != null && args.length > 0 && callingPackage != null
                    && (args[0] == null || args[0] instanceof String)) {
                args[0] = callingPackage;
            }
            return super.beforeInvoke(receiver, method, args, context);
        }
    }
}
