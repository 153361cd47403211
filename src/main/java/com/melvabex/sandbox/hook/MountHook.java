/*
 * Proxies the mount service. From API 19, mkdirs is handled in-process by creating the directory
 * named in the second argument with java.io.File.
 */
package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.Build;
import android.os.IInterface;

import java.io.File;
import java.lang.reflect.Method;

public class MountHook extends BinderHookHandler {
    protected MountHook(Context context, IInterface origin) {
        super(context, origin, "mount");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("mkdirs", new MkdirsHook());
    }

    private static class MkdirsHook extends MethodHook{
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
            if (Build.VERSION.SDK_INT>=19){
                // Expects args[1] to be the String path.
                File file=new File((String)args[1]);
                if (!file.exists()){
                    file.mkdirs();
                }
                // 0 on success, -1 on failure
                storeResult(Integer.valueOf(file.exists()?0:-1));
                return true;
            }else {
                // Below API 19 the call goes to the base hook unchanged.
                return super.beforeInvoke(receiver, method, args, context);
            }
        }
    }
}
