/*
 * Wraps the binder of Google's auth manager service, so calls from a guest app pass through a
 * method hook before they reach the real service. createBinder builds a ProxyBinder whose handler
 * is an AuthManagerProxy over the base interface, with AuthProxyHandler as its default hook.
 * Before each call the hook logs the call, replaces the values of "androidPackageName" and
 * "clientPackageName" in any Bundle argument with context's package name, logs again and lets the
 * base class continue. After each call it logs the method and its result.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.ShellCallback;

import com.melvabex.sandbox.hook.BinderHookBase;
import com.melvabex.sandbox.hook.BinderHookHandler;
import com.melvabex.sandbox.hook.MethodHook;
import com.melvabex.sandbox.utilities.MyLog;

import java.io.FileDescriptor;
import java.lang.reflect.Method;

public class AuthManagerProxy  extends BinderHookBase {

    public AuthManagerProxy(Context ctx, Context altContext, IInterface service) {
        super(ctx, altContext, service, "com.google.android.auth.IAuthManagerService");

        defaultHook = new AuthProxyHandler();

    }

    /**
     * The binder the engine hands out for Google's sign-in service: the interface a caller asks
     * of it goes through this hook before it reaches service.
     */
    public static IBinder createBinder(final Context ctx, final Context altContext, IBinder service) {
        return new BinderHookBase.ProxyBinder(AuthManagerProxy.class.getClassLoader(), service) {
            @Override
            protected BinderHookHandler createHandler(IInterface base) {
                return new AuthManagerProxy(ctx, altContext, base);
            }

            @Override
            public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err, String[] args,
                                     ShellCallback shellCallback, ResultReceiver resultReceiver) throws RemoteException {
                // Shell commands skip the hook and go straight to the wrapped binder.
                baseBinder.shellCommand(in, out, err, args, shellCallback, resultReceiver);
            }
        };
    }


    private class AuthProxyHandler extends MethodHook
    {

        /**
         * Builds one line such as "call com.x.IAuth.getToken(String(abc), null, )": the declaring
         * class, the method name, then each argument's simple class name and toString, or null.
         * Every argument is followed by ", ", so the list ends with ", )". With null args the
         * parentheses are empty.
         */
        private void logCall(Method method,Object[] args)
        {
            StringBuilder str = new StringBuilder();
            str.append("call ").append(method.getDeclaringClass().getName()).append(".").append( method.getName()).append("(");

            if(args !=  null)
            {
                for(int i=0;i < args.length;i++)
                {
                    Object value = args[i];
                    if(value == null)
                    {
                        str.append("null, ");
                    }
                    else
                    {
                        str.append(value.getClass().getSimpleName()).append("(").append(value.toString()).append("), ");
                    }
                }
            }

            str.append(")");

            MyLog.i(str.toString());
        }


        @Override
        protected Object afterInvoke(Object proxy, Method method, Object[] args, Object result, Context cxt) {

            if(result instanceof  Bundle)
            {
                Bundle bundle = (Bundle)result;
                int size = bundle.size();

            }

            // Logs the method and result, then returns whatever the base afterInvoke returns, so
            // the result is not changed here.
            MyLog.i("%s->%s",method.toString(),result);
            return super.afterInvoke(proxy, method, args, result, cxt);
        }


        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args, Context cxt) {

            // The call is logged again after the rewrite, so the two log lines bracket it.
            logCall(method,args);
            if(args != null && args.length > 0)
            {
                for(int i=0;i<args.length;i++)
                {
                    // Only top-level Bundle arguments are checked. Each key is overwritten only
                    // when it is already present and is never added.
                    if(args[i] instanceof  Bundle)
                    {
                        Bundle data = (Bundle)args[i];
                        if(data.containsKey("androidPackageName"))
                        {
                            // The Bundle is changed in place, so the same args array that goes to
                            // super.beforeInvoke carries the new value.
                            data.putString("androidPackageName",context.getPackageName());
                        }

                        if(data.containsKey("clientPackageName"))
                        {
                            data.putString("clientPackageName",context.getPackageName());
                        }
                    }
                }
            }

            logCall(method,args);
            return super.beforeInvoke(proxy, method, args, cxt);
        }
    }
}
