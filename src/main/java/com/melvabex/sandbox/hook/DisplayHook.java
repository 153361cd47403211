/*
 * Hooks the display service so that createVirtualDisplay is registered under the caller's own
 * package name. The hook finds the package-name argument by API level and overwrites it with the
 * package name of the Context passed in. It then hands control to the base MethodHook.
 */
package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.Build;
import android.os.IInterface;

import java.lang.reflect.Method;

public class DisplayHook extends BinderHookHandler {

    protected DisplayHook(Context context, IInterface original) {
        super(context, original, Context.DISPLAY_SERVICE);
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("createVirtualDisplay", new CreateVirtualDisplayHook());
    }

    private static class CreateVirtualDisplayHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // Before API 21 the package name is the second argument. From API 21 on it is the
            // third, so on API 21 args[2] is the slot rewritten.
            int startIndex = 1;

            if (Build.VERSION.SDK_INT >= 21) {
                startIndex = 2; // position of the package name argument on API 21+
            }

            if (args != null && args.length > startIndex) {
                // The slot is replaced only when it is null or a String. If an argument of some
                // other type sits there, the array is left as it was and the call still goes on to
                // the base hook.
                if (args[startIndex] == null || args[startIndex] instanceof String) {
                    args[startIndex] = context.getPackageName();
                }
            }

            return super.beforeInvoke(who, method, args, context);
        }
    }
}
