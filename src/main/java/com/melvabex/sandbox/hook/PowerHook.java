package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IInterface;
import android.os.WorkSource;

import java.lang.reflect.Method;

/**
 * Proxy for the "power" service (IPowerManager). A wake lock is taken under the host package, and
 * the WorkSource the sandboxed app gives is dropped, since it names uids the system would check
 * against the host.
 */
public class PowerHook extends BinderHookHandler {

    protected PowerHook(Context context, IInterface origin) {
        super(context, origin, "power");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("acquireWakeLock", new WakeLockHook());
        methodHooks.put("updateWakeLockWorkSource", new WakeLockHook());
    }

    private static class WakeLockHook extends SandboxPackageArgHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
            int paramIndex = BinderHookHandler.indexOfInstance(args, WorkSource.class, 0);
            if (paramIndex >= 0) {
                args[paramIndex] = null;
            }
            return super.beforeInvoke(receiver, method, args, context);
        }
    }
}
