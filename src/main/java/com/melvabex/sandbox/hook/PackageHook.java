package com.melvabex.sandbox.hook;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ParceledListSlice;
import android.content.pm.ProviderInfo;
import android.os.IInterface;
import android.os.Process;

import com.ixtatec.assistant.PackageInfoResolver;
import com.melvabex.sandbox.alt.client.AltClientProcess;
import com.melvabex.sandbox.service.AltPackage;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

/**
 * Proxy for the "package" service (IPackageManager). The system does not know the packages
 * installed in the sandbox, so what a call asks about one of them is answered by the sandbox's
 * package manager; calls about other packages reach the system.
 */
public class PackageHook extends BinderHookHandler {

    protected PackageHook(Context context, IInterface origin) {
        super(context, origin, "package");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("getPackageInfo", new GetPackageInfoHook());
        methodHooks.put("getApplicationInfo", new GetApplicationInfoHook());
        methodHooks.put("getActivityInfo", new GetComponentInfoHook());
        methodHooks.put("getServiceInfo", new GetComponentInfoHook());
        methodHooks.put("getReceiverInfo", new GetComponentInfoHook());
        methodHooks.put("getProviderInfo", new GetComponentInfoHook());
        methodHooks.put("getPackageUid", new GetPackageUidHook());
        methodHooks.put("checkPermission", new SandboxPackageArgHook());
        methodHooks.put("queryContentProviders", new QueryContentProvidersHook());
    }

    /**
     * Flags are an int before Android 13 and a long from then on.
     */
    private static int flagsOf(Object[] args, int index) {
        if (args.length > index && args[index] instanceof Number) {
            return ((Number) args[index]).intValue();
        }
        return 0;
    }

    private static PluginPackageManager sandboxPackages(Context context) {
        return PluginPackageManager.getInstance(context);
    }

    /**
     * A sandboxed package's data dirs are its sandbox dirs for this process's user, as the
     * client's own loading of the package sets them.
     */
    private static ApplicationInfo inSandbox(ApplicationInfo info) {
        AltPackage pkg = info == null ? null : PackageInfoResolver.getInstance().getAltPackage(info.packageName);
        if (pkg != null) {
            PackageInfoResolver.prepareAppInfo(AltClientProcess.getVuid(), info, pkg);
        }
        return info;
    }

    private static class GetPackageInfoHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
            if (args != null && args.length > 0 && args[0] instanceof String
                    && sandboxPackages(context).hasPackage((String) args[0])) {
                PackageInfo info = sandboxPackages(context).getPackageInfo2((String) args[0], flagsOf(args, 1));
                if (info != null) {
                    inSandbox(info.applicationInfo);
                }
                storeResult(info);
                return true;
            }
            return super.beforeInvoke(receiver, method, args, context);
        }
    }

    private static class GetApplicationInfoHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
            if (args != null && args.length > 0 && args[0] instanceof String
                    && sandboxPackages(context).hasPackage((String) args[0])) {
                storeResult(inSandbox(sandboxPackages(context).getApplicationInfo((String) args[0], flagsOf(args, 1))));
                return true;
            }
            return super.beforeInvoke(receiver, method, args, context);
        }
    }

    /**
     * Serves getActivityInfo, getServiceInfo, getReceiverInfo and getProviderInfo, told apart by
     * the method name.
     */
    private static class GetComponentInfoHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
            if (args != null && args.length > 0 && args[0] instanceof ComponentName) {
                ComponentName component = (ComponentName) args[0];
                PluginPackageManager packages = sandboxPackages(context);
                if (packages.hasPackage(component.getPackageName())) {
                    int flags = flagsOf(args, 1);
                    String name = method.getName();
                    if ("getActivityInfo".equals(name)) {
                        storeResult(packages.getActivityInfo(component, flags));
                    } else if ("getServiceInfo".equals(name)) {
                        storeResult(packages.getServiceInfo(component, flags));
                    } else if ("getReceiverInfo".equals(name)) {
                        storeResult(packages.getReceiverInfo(component, flags));
                    } else {
                        storeResult(packages.getProviderInfo(component, flags));
                    }
                    return true;
                }
            }
            return super.beforeInvoke(receiver, method, args, context);
        }
    }

    private static class GetPackageUidHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
            // A sandboxed package runs under this process's uid.
            if (args != null && args.length > 0 && args[0] instanceof String
                    && sandboxPackages(context).hasPackage((String) args[0])) {
                storeResult(Integer.valueOf(Process.myUid()));
                return true;
            }
            return super.beforeInvoke(receiver, method, args, context);
        }
    }

    /**
     * The providers of the sandboxed package this process runs, for the client to install as it
     * loads the package (ContextHolder).
     */
    private static class QueryContentProvidersHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
            String packageName = AltClientProcess.getInitPackage();
            if (args != null && args.length > 2 && (args[0] == null || args[0] instanceof String)
                    && packageName != null && sandboxPackages(context).hasPackage(packageName)) {
                List<ProviderInfo> providers = sandboxPackages(context).queryContentProviders((String) args[0],
                        flagsOf(args, 2), Collections.singleton(packageName));
                for (ProviderInfo provider : providers) {
                    inSandbox(provider.applicationInfo);
                }
                storeResult(new ParceledListSlice<>(providers));
                return true;
            }
            return super.beforeInvoke(receiver, method, args, context);
        }
    }
}
