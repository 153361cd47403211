package com.melvabex.sandbox.hook;

import android.content.ComponentName;
import android.content.Context;
import android.os.IInterface;

import com.ixtatec.assistant.SandboxPackageManager;
import com.ixtatec.assistant.SearchableInfoLoader;

import java.lang.reflect.Method;

/**
 * Proxy for the "search" service (ISearchManager). The system does not know a sandboxed app's
 * activities, so their searchable info is loaded by the sandbox.
 */
public class SearchHook extends BinderHookHandler {

    protected SearchHook(Context context, IInterface origin) {
        super(context, origin, "search");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("getSearchableInfo", new GetSearchableInfoHook());
    }

    private static class GetSearchableInfoHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
            if (args != null && args.length > 0 && args[0] instanceof ComponentName) {
                ComponentName component = (ComponentName) args[0];
                if (SandboxPackageManager.getInstance().isPackageCached(component.getPackageName())) {
                    storeResult(SearchableInfoLoader.getSearchableInfo(component));
                    return true;
                }
            }
            return super.beforeInvoke(receiver, method, args, context);
        }
    }
}
