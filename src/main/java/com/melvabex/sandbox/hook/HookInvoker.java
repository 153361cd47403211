package com.melvabex.sandbox.hook;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * A hook registered in BinderHookHandler's global table, keyed by package and method name. It
 * receives the handler's own method hook (or null) so it can delegate to it.
 */
public interface HookInvoker {
    Object invoke(Object target, Method method, Object[] args, Context context,
                  MethodHook methodHook) throws Throwable;
}
