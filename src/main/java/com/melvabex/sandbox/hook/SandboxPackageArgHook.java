package com.melvabex.sandbox.hook;

import android.content.AttributionSource;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import com.ixtatec.assistant.SandboxPackageManager;

import java.lang.reflect.Method;

/**
 * Shared by the service hooks: every String argument that names a sandboxed package is replaced
 * with the host package, which is the only one the system knows for this process, and an
 * AttributionSource of a sandboxed package with the host's. Other arguments pass through
 * untouched.
 */
public class SandboxPackageArgHook extends MethodHook {
    /**
     * When set, an int argument right before a replaced package is taken as that package's uid and
     * replaced with this process's uid.
     */
    private boolean replaceUid;

    public SandboxPackageArgHook() {
        this(false);
    }

    public SandboxPackageArgHook(boolean replaceUid) {
        this.replaceUid = replaceUid;
    }

    @Override
    protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof String
                        && !context.getPackageName().equals(args[i])
                        && SandboxPackageManager.getInstance().isPackageCached((String) args[i])) {
                    args[i] = context.getPackageName();
                    if (replaceUid && i > 0 && args[i - 1] instanceof Integer) {
                        args[i - 1] = Process.myUid();
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && args[i] instanceof AttributionSource
                        && SandboxPackageManager.getInstance().isPackageCached(
                                ((AttributionSource) args[i]).getPackageName())) {
                    // From Android S a call names its caller by an AttributionSource (package and
                    // uid); the host's own stands in for the sandboxed app's.
                    args[i] = context.getAttributionSource();
                }
            }
        }
        return super.beforeInvoke(receiver, method, args, context);
    }
}
