package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.Bundle;
import android.os.IInterface;

import com.ixtatec.assistant.ContextHolder;

import java.lang.reflect.Method;

/**
 * Proxy for the "settings" provider. A sandboxed app's Settings.System, Secure and Global reads
 * and writes go through the provider's call method; they are answered from the sandbox's own
 * settings, so a write never reaches the device and a read sees what the app wrote.
 */
public class SettingsHook extends ContentProviderHook {

    public SettingsHook(Context context, IInterface origin) {
        super(context, origin, "settings");
    }

    @Override
    protected void installHooks() {
        super.installHooks();
        methodHooks.put("call", new SettingsCallHook());
    }

    /**
     * The table type the sandbox's settings use: 0 system, 1 secure, 2 global; -1 for another
     * table.
     */
    private static int settingsType(String table) {
        if ("system".equals(table)) {
            return 0;
        } else if ("secure".equals(table)) {
            return 1;
        } else if ("global".equals(table)) {
            return 2;
        }
        return -1;
    }

    private static class SettingsCallHook extends MethodHook {
        private MethodHook hook = MethodHook.firstArgHook();

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
            hook.beforeInvoke(receiver, method, args, context);
            if (args != null) {
                // The call's method, e.g. "GET_system" or "PUT_global", is followed by the
                // setting's name in every version of the call signature.
                for (int i = 0; i < args.length - 1; i++) {
                    if (!(args[i] instanceof String) || !(args[i + 1] instanceof String)) {
                        continue;
                    }
                    String callMethod = (String) args[i];
                    String name = (String) args[i + 1];
                    if (callMethod.startsWith("GET_")) {
                        int type = settingsType(callMethod.substring(4));
                        if (type >= 0) {
                            Bundle result = new Bundle();
                            result.putString("value", ContextHolder.getInstance().getPackageLabel(type, name));
                            storeResult(result);
                            return true;
                        }
                    } else if (callMethod.startsWith("PUT_")) {
                        int type = settingsType(callMethod.substring(4));
                        int extrasIdx = BinderHookHandler.indexOfInstance(args, Bundle.class, i + 2);
                        if (type >= 0 && extrasIdx >= 0) {
                            String value = ((Bundle) args[extrasIdx]).getString("value");
                            ContextHolder.getInstance().setTaskPackage(type, name, value);
                            storeResult(new Bundle());
                            return true;
                        }
                    }
                }
            }
            return super.beforeInvoke(receiver, method, args, context);
        }
    }
}
