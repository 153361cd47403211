/*
 * Per-method interception with a before and an after step, used by BinderHookHandler for instance
 * hooks. invokeHook clears any stored result and asks beforeInvoke whether to skip the real call.
 * It returns the stored result only if beforeInvoke both returned true and called storeResult.
 * Otherwise it calls the method reflectively and passes that result through afterInvoke.
 * Subclasses here either always answer with a fixed value or rewrite one argument to the host's
 * package name.
 */
package com.melvabex.sandbox.hook;

import android.content.Context;

import java.lang.reflect.Method;

public class MethodHook {
    private Object result = null;
    /**
     * Tracked separately from result, so a stored null still counts as an answer.
     */
    private boolean resultSet = false;

    public static MethodHook firstArgHook() {
        return new PackageNameArgHook(0);
    }

    /**
     * -1 counts from the end, so the hook targets whatever argument is last.
     */
    public static MethodHook lastArgHook() {
        return new PackageNameArgHook(-1);
    }

    protected Object afterInvoke(Object receiver, Method method, Object[] args,
                                 Object result, Context context) {
        return result;
    }

    protected void storeResult(Object result) {
        this.result = result;
        resultSet = true;
    }

    protected boolean beforeInvoke(Object receiver, Method method, Object[] args,
                                   Context context) {
        return false;
    }

    /**
     * Synchronized because result and resultSet belong to the instance and one instance serves
     * every call of its method; concurrent calls would otherwise overwrite each other's stored
     * result.
     */
    public final synchronized Object invokeHook(Object receiver, Method method, Object[] args,
                                                Context context) throws Throwable {
        resultSet = false;
        result = null;
        // beforeInvoke returning true without storeResult still makes the real call; exceptions
        // from that call leave as InvocationTargetException.
        if (!beforeInvoke(receiver, method, args, context) || !resultSet) {
            return afterInvoke(receiver, method, args,
                    method.invoke(receiver, args), context);
        } else {
            return result;
        }
    }

    /**
     * Always answers with the fixed value, null included, and never calls the target.
     */
    public static class StoredResultHook extends MethodHook {
        private Object value;

        public StoredResultHook(Object value) {
            this.value = value;
        }
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args,
                                       Context context) {
            storeResult(value);
            return true;
        }
    }

    /**
     * Rewrites the argument at argIndex to the context's package name before the real call, which
     * then receives the changed array.
     */
    public static class PackageNameArgHook extends MethodHook {
        private int argIndex;

        public PackageNameArgHook(int argIndex) {
            this.argIndex = argIndex;
        }

        @Override
        protected Object afterInvoke(Object receiver, Method method, Object[] args,
                                     Object result, Context context) {
            // Returns the target's result unchanged.
            return super.afterInvoke(receiver, method, args, result, context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args,
                                       Context context) {
            if (args == null)
                return super.beforeInvoke(receiver, method, args, context);
            int idx = argIndex;
            // Example: with argIndex -1 and 3 arguments, idx becomes 2, the last argument.
            if (idx < 0)
                idx += args.length;
            if (idx < 0 || idx >= args.length)
                return super.beforeInvoke(receiver, method, args, context);
            // Only null or String values are replaced; any other type at that index is left as it
            // is.
            if (args[idx] == null || (args[idx] instanceof String))
                args[idx] = context.getPackageName();
            // Returns false, so the target is always called afterward.
            return super.beforeInvoke(receiver, method, args,
                    context);
        }
    }
}
