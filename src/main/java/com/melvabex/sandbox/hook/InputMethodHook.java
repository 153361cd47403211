package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IInterface;
import android.view.inputmethod.EditorInfo;

import com.ixtatec.assistant.SandboxPackageManager;

import java.lang.reflect.Method;

/**
 * Proxy for the "input_method" service (IInputMethodManager). The EditorInfo of a sandboxed app's
 * text field carries its own package, which the service checks against the calling uid, so it is
 * replaced with the host package.
 */
public class InputMethodHook extends BinderHookHandler {

    protected InputMethodHook(Context context, IInterface origin) {
        super(context, origin, "input_method");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("startInput", new EditorInfoHook());
        methodHooks.put("windowGainedFocus", new EditorInfoHook());
        methodHooks.put("startInputOrWindowGainedFocus", new EditorInfoHook());
    }

    private static class EditorInfoHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
            int index = BinderHookHandler.indexOfInstance(args, EditorInfo.class, 0);
            if (index >= 0) {
                EditorInfo info = (EditorInfo) args[index];
                if (info.packageName != null
                        && SandboxPackageManager.getInstance().isPackageCached(info.packageName)) {
                    info.packageName = context.getPackageName();
                }
            }
            return super.beforeInvoke(receiver, method, args, context);
        }
    }
}
