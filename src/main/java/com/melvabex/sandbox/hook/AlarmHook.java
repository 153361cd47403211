/*
 * Rewrites alarm service calls and overrides clock changes. On API levels above 23, the "set" hook
 * puts the hosted package into the String argument that indexOfInstance reports and clears the
 * WorkSource argument it reports. On older versions only the WorkSource is cleared. Both set hooks
 * edit args in place and return false, while setTime and setTimeZone always store a result and
 * return true.
 */
package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.Build;
import android.os.IInterface;
import android.os.WorkSource;

import com.melvabex.sandbox.alt.client.AltClientProcess;

import java.lang.reflect.Method;

public class AlarmHook extends BinderHookHandler {
    protected AlarmHook(Context hostContext, IInterface origin) {
        super(hostContext, origin, "alarm");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        // The test is strictly greater than 23, so API 23 itself gets the legacy hook.
        if (Build.VERSION.SDK_INT > 23) {
            methodHooks.put("set", new SetAlarmWithWorkSourceStrippedHook());
        } else {
            methodHooks.put("set", new SetAlarmLegacyHook());
        }
        methodHooks.put("setTime", new SetTimeHook());
        methodHooks.put("setTimeZone", new SetTimeZoneHook());
    }

    private class SetTimeZoneHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            storeResult(null);
            return true;
        }
    }

    private class SetTimeHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            // From API 21 on the stored result is Boolean false; below that it is null.
            storeResult(Build.VERSION.SDK_INT >= 21 ? Boolean.valueOf(false) : null);
            return true;
        }
    }

    private class SetAlarmWithWorkSourceStrippedHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            // indexOfInstance reports a position in args for a String argument. A negative value
            // means none was found, and args is left untouched.
            int pkgNameIndex = BinderHookHandler.indexOfInstance(args, String.class, 0);
            if (pkgNameIndex >= 0) {
                args[pkgNameIndex] = AltClientProcess.getHostedPackage();
            }
            int paramIndex = BinderHookHandler.indexOfInstance(args, WorkSource.class, 0);
            if (paramIndex >= 0) {
                args[paramIndex] = null;
            }
            // Returns false without storing a result; only the args array has been changed.
            return false;
        }
    }

    private class SetAlarmLegacyHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            int paramIndex = BinderHookHandler.indexOfInstance(args, WorkSource.class, 0);
            if (paramIndex >= 0) {
                args[paramIndex] = null;
            }
            return false;
        }
    }
}
