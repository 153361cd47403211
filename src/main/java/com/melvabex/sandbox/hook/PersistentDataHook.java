package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IInterface;

import java.lang.reflect.Method;

/**
 * Proxy for the "persistent_data_block" service. Its calls need a system permission the host does
 * not hold, so a sandboxed app gets an empty block instead of a SecurityException, and nothing is
 * written.
 */
public class PersistentDataHook extends BinderHookHandler {

    protected PersistentDataHook(Context context, IInterface origin) {
        super(context, origin, "persistent_data_block");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        // write reports failure as -1; read gives an empty block of size 0.
        methodHooks.put("write", new MethodHook.StoredResultHook(Integer.valueOf(-1)));
        methodHooks.put("read", new EmptyBlockHook());
        methodHooks.put("wipe", new MethodHook.StoredResultHook(null));
        methodHooks.put("getDataBlockSize", new MethodHook.StoredResultHook(Integer.valueOf(0)));
    }

    private static class EmptyBlockHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
            // A new array each call, so a caller that writes into it changes no other result.
            storeResult(new byte[0]);
            return true;
        }
    }
}
