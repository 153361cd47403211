/*
 * Intercepts calls made on a dynamic proxy for a service interface and routes each one to a hook
 * or to the real service object in target. invoke looks up hooks by method name, first in a static
 * table keyed by package and then method, then in this instance's methodHooks map, and otherwise
 * calls target reflectively. A static hook also receives the instance hook, so the two can
 * combine. Subclasses fill methodHooks in installHooks, which the constructor runs when isEnabled
 * is true. replaceBinder wraps the real binder, so asBinder and local-interface lookups hand out
 * the wrapper instead of the real binder.
 */
package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.ShellCallback;

import com.melvabex.sandbox.utilities.CopyOnWriteMap;

import java.io.FileDescriptor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public abstract class BinderHookHandler implements InvocationHandler {
    /**
     * While this is false, lookupHook answers null for every method, so only instance hooks and
     * direct calls take effect.
     */
    private static boolean initialized = false;
    /**
     * Static two-level table shared by every handler: package name maps to a table from method
     * name to invoker.
     */
    private static CopyOnWriteMap<String, CopyOnWriteMap<String, HookInvoker>> hookTable
            = new CopyOnWriteMap<String, CopyOnWriteMap<String, HookInvoker>>();
    protected IInterface target;
    protected IBinder proxyBinder;
    protected Context context;
    /**
     * Keyed by method name only, so all overloads of one name share a single hook.
     */
    protected Map<String, MethodHook> methodHooks;
    protected String packageName;

    protected BinderHookHandler(Context context, IInterface target, String packageName) {
        this.target = target;
        this.context = context;
        this.packageName = packageName;
        this.methodHooks = new HashMap<>();
        // isEnabled and installHooks run inside this constructor, before a subclass's field
        // initializers and constructor body, so they must not rely on fields the subclass sets
        // itself.
        if (isEnabled())
            installHooks();
    }

    /**
     * Returns the first index at or after defaultIndex whose argument is an instance of kind, or
     * -1 when args is null or nothing matches; for args {"a", intent, intent} with kind Intent it
     * gives 1 from defaultIndex 0 and 2 from defaultIndex 2.
     */
    protected static int indexOfInstance(Object[] args, Class<?> kind, int defaultIndex) {
        if (args == null)
            return -1;
        for (int i = defaultIndex; i < args.length; i++) {
            if (kind.isInstance(args[i]))
                return i;
        }
        return -1;
    }

    /**
     * Yields null when the package has no table or its table has no entry for the method name.
     */
    private static HookInvoker lookupHook(String packageName, String methodName) {
        if (!initialized) {
            return null;
        }
        CopyOnWriteMap<String, HookInvoker> methodTable = hookTable.get(packageName);
        if (methodTable == null) {
            return null;
        }
        return methodTable.get(methodName);
    }

    protected MethodHook findMethodHook(Method method) {
        String methodName = method.getName();
        return methodHooks.get(methodName);
    }

    /**
     * The delegate forwards to the target's own binder but reports intf as its local interface;
     * afterwards the proxy's asBinder returns the delegate instead of the real binder.
     */
    public void replaceBinder(IInterface intf) {
        IBinder real;
        try {
            real = target.asBinder();
        } catch (UnsupportedOperationException e) {
            // A host whose service is no binder (Robolectric's package manager) has none to go to.
            real = null;
        }
        this.proxyBinder = new BinderDelegate(real, intf);
        // Without this hook, asBinder would reach the target and return the real binder, bypassing
        // the delegate.
        methodHooks.put("asBinder", new AsBinderHook());
    }

    protected abstract boolean isEnabled();

    protected HookInvoker findHook(Method method) {
        String methodName = method.getName();
        return lookupHook(packageName, methodName);
    }

    protected abstract void installHooks();

    public IBinder getProxyBinder() {
        return proxyBinder;
    }

    /**
     * Static hooks take precedence over instance hooks; with neither, the call goes straight to
     * target with the same arguments.
     */
    @Override public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
        try {
            HookInvoker hook = findHook(method);
            MethodHook methodHook = findMethodHook(method);
            if (hook != null) {
                return hook.invoke(target, method, args, context, methodHook);
            } else  if (methodHook != null) {
                return methodHook.invokeHook(target, method, args, context);
            } else {
                return method.invoke(target, args);
            }
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    /**
     * Every binder operation is forwarded to the wrapped binder, except queryLocalInterface, which
     * returns the stored interface whatever descriptor is asked for.
     */
    public static class BinderDelegate implements IBinder {
        private IBinder delegate;
        private IInterface iface;

        public BinderDelegate(IBinder delegate, IInterface iface) {
            this.delegate = delegate;
            this.iface = iface;
        }

        @Override
        public void dump(FileDescriptor fd, String[] args) throws RemoteException {
            delegate.dump(fd, args);
        }

        @Override
        public void dumpAsync(FileDescriptor fd, String[] args) throws RemoteException {
            delegate.dumpAsync(fd, args);
        }

        @Override
        public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err,
                                 String[] args, ShellCallback shellCallback,
                                 ResultReceiver resultReceiver) throws RemoteException {
            delegate.shellCommand(in, out, err, args, shellCallback, resultReceiver);
        }

        @Override
        public String getInterfaceDescriptor() throws RemoteException {
            return delegate.getInterfaceDescriptor();
        }

        @Override
        public boolean isBinderAlive() {
            return delegate.isBinderAlive();
        }

        @Override
        public void linkToDeath(DeathRecipient recipient, int flags)
                throws RemoteException {
            delegate.linkToDeath(recipient, flags);
        }

        @Override
        public boolean pingBinder() {
            return delegate.pingBinder();
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return iface;
        }

        @Override
        public boolean transact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            return delegate.transact(code, data, reply, flags);
        }

        @Override
        public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
            return delegate.unlinkToDeath(recipient, flags);
        }
    }

    /**
     * Answers asBinder with proxyBinder once replaceBinder has set it; before that, it returns
     * false, so the real asBinder call goes through.
     */
    private class AsBinderHook extends MethodHook {
        @Override protected boolean beforeInvoke(Object receiver,
                                                 Method method, Object[] args, Context context) {
            if (proxyBinder != null) {
                storeResult(proxyBinder);
                return true;
            } else {
                return false;
            }
        }
    }
}
