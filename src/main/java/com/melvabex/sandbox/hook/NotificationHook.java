/*
 * Intercepts notification service calls so that a sandboxed app's notifications are posted and
 * cancelled under the host package. The enqueue hooks rewrite the Notification through
 * NotificationRewriter. They then read the app's AltPackage.notificationState to drop the
 * notification, silence it or pass it on, and record it in ContextHolder, sending the recorded id
 * and tag instead of the app's. afterInvoke later puts the app's own id back into the returned id
 * array. The cancel hooks look up those same records by package, id and tag; a cancel with no
 * record keeps its original id. Toasts and per-package queries only get the shared firstArgHook.
 */
package com.melvabex.sandbox.hook;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.IInterface;

import com.ixtatec.assistant.NotificationRewriter;
import com.ixtatec.assistant.ContextHolder;
import com.ixtatec.assistant.SandboxPackageManager;
import com.melvabex.sandbox.alt.client.AltClientProcess;
import com.melvabex.sandbox.service.AltNotificationRecord;
import com.melvabex.sandbox.service.AltPackage;
import com.melvabex.sandbox.utilities.SandboxConstants;

import java.lang.reflect.Method;

/**
 * Notification service proxy: calls made under a sandboxed package are resent under the host
 * package, and notification ids and tags are mapped through ContextHolder records.
 */
public class NotificationHook extends BinderHookHandler {
    protected NotificationHook(Context context, IInterface origin) {
        super(context, origin, "notification");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("enqueueNotification", new EnqueueHook());
        methodHooks.put("cancelNotification", new CancelHook());
        methodHooks.put("cancelAllNotifications", new CancelAllHook());

        methodHooks.put("enqueueToast", MethodHook.firstArgHook());
        methodHooks.put("cancelToast", MethodHook.firstArgHook());

        methodHooks.put("enqueueNotificationWithTag", new EnqueueTagHook());
        methodHooks.put("enqueueNotificationWithTagPriority", new EnqueueTagHook());
        methodHooks.put("cancelNotificationWithTag", new CancelTagHook());
        methodHooks.put("areNotificationsEnabledForPackage", MethodHook.firstArgHook());

        // Registered only on Samsung builds, matched on brand or manufacturer without regard to
        // case.
        if ("samsung".equalsIgnoreCase(Build.BRAND) || "samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            methodHooks.put("removeEdgeNotification", MethodHook.firstArgHook());
        }
        // Hooked only from API 23 (M).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            methodHooks.put("getAppActiveNotifications", new AppActiveNotificationsHook());
        }
    }

    private static class AppActiveNotificationsHook extends MethodHook{
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
            if (args!=null&&args.length>0&&args[0] instanceof String){
                // Only packages in SandboxPackageManager's cache are swapped for the host package;
                // other names pass unchanged.
                if (SandboxPackageManager.getInstance().isPackageCached((String) args[0])){
                    args[0]=context.getPackageName();
                }
            }
            return super.beforeInvoke(receiver, method, args, context);
        }
    }

    private static class CancelTagHook extends MethodHook{
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
            // Matches the layout (package, tag or null, Integer id). Whenever the shape matches,
            // the package is switched to the host's, even if no record is found, in which case the
            // tag and id stay as given.
            if (args!=null&&args.length>2&&args[0] instanceof String
                    &&(args[1]==null||args[1] instanceof String)
                    &&args[2] instanceof Integer){
                String pkg=(String) args[0];
                String tag= (String) args[1];
                int id= (int) args[2];
                args[0]=context.getPackageName();
                AltNotificationRecord record =ContextHolder.getInstance().getNotificationRecord(pkg, id, tag);
                if (record !=null){
                    args[1]=record.tag;
                    args[2]=record.id;
                    // On Xiaomi devices, a matched cancel also calls updateTask for the current
                    // vuid with a null value and 0.
                    if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")){
                        ContextHolder.getInstance().updateTask(AltClientProcess.getVuid(), pkg, null, 0);
                    }
                }
            }
            return super.beforeInvoke(receiver, method, args, context);
        }
    }

    private static class EnqueueTagHook extends MethodHook{
        /**
         * The id the app passed in. Both this and resolvedId belong to the hook instance, not to
         * the call, so they hold whatever the latest beforeInvoke set.
         */
        private int notificationId;
        /**
         * The id actually sent after record mapping, which afterInvoke compares against.
         */
        private int resolvedId;
        @Override
        protected Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context context) {
            if (args!=null){
                // Finds the first int[] argument after index 0. Example: the app's id is 7 and the
                // record's id is 1003; if the array holds 1003 after the call, it is changed back
                // to 7.
                int idx=BinderHookHandler.indexOfInstance(args, int[].class, 0);
                if (idx>0){
                    int[] ids= (int[]) args[idx];
                    if (ids!=null&&ids.length>0){
                        if (ids[0]==resolvedId){
                            ids[0]=notificationId;
                        }
                    }
                }
            }
            return super.afterInvoke(receiver, method, args, result, context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
            if (args!=null){
                // The Notification is located by type, and the tag and id are read from the two
                // slots just before it. This assumes the layout (…, tag, id, notification).
                int idx=BinderHookHandler.indexOfInstance(args, Notification.class, 0);
                if (idx>0){
                    String tag= (String) args[idx-2];
                    notificationId =resolvedId = (int) args[idx-1];
                    Notification origin= (Notification) args[idx];
                    String pkgName=(String) args[0];
                    if (origin!=null){
                        // With ENABLE_PROCESS_HOOK set, finishNotification is used; otherwise
                        // rewriteNotification, which also receives the id and tag.
                        if (SandboxConstants.ENABLE_PROCESS_HOOK){
                            args[idx]=NotificationRewriter.finishNotification(context, pkgName, origin, false);
                        }else{
                            args[idx]=NotificationRewriter.rewriteNotification(context, pkgName, notificationId, tag, origin, false);
                        }
                    }
                    AltPackage altPackage= SandboxPackageManager.getInstance().getAltPackage(pkgName);
                    // A missing package or state 0 takes the normal record path. State 1 strips
                    // alerts and then records. Any other state stores the app's own id as the
                    // result and returns true, so the notification is not sent on.
                    if (altPackage!=null&&altPackage.notificationState!=0){
                        if (altPackage.notificationState!=1){
                            storeResult(new int[]{notificationId});
                            return true;
                        }else {
                            args[idx]=NotificationRewriter.stripNotificationAlerts((Notification) args[idx]);
                            AltNotificationRecord record =ContextHolder.getInstance().enqueueNotification(pkgName, notificationId,
                                    tag, SandboxConstants.ENABLE_PROCESS_HOOK?(Notification) args[idx]:null,
                                    null, null);
                            if (record!=null){
                                args[idx-2]=record.tag;
                                args[idx-1]=record.id;
                                resolvedId=record.id;
                            }
                        }
                    }else{
                        AltNotificationRecord record =ContextHolder.getInstance().enqueueNotification(pkgName, notificationId, tag,
                                SandboxConstants.ENABLE_PROCESS_HOOK?(Notification) args[idx]:null, null, null);
                        if (record!=null){
                            args[idx-2]=record.tag;
                            args[idx-1]=record.id;
                            resolvedId=record.id;
                        }
                    }
                    // With ENABLE_PROCESS_HOOK set, the call ends here with the app's original id
                    // as the result, and the package swap below is skipped.
                    if (SandboxConstants.ENABLE_PROCESS_HOOK){
                        storeResult(new int[]{notificationId});
                        return true;
                    }
                }
                // From API 18 the second argument is also set to the host package; the first is
                // set at every level. This also runs when no Notification argument was found.
                if (Build.VERSION.SDK_INT>=18){
                    args[1]=context.getPackageName();
                }
                args[0]=context.getPackageName();
            }
            return super.beforeInvoke(receiver, method, args, context);
        }
    }

    private static class EnqueueHook extends MethodHook{
        private int notificationId;
        private int resolvedId;
        @Override
        protected Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context context) {
            if (args!=null){
                // Restores the app's id in the returned int[], as in EnqueueTagHook.
                int idx=BinderHookHandler.indexOfInstance(args, int[].class, 0);
                if (idx>0){
                    int[] ids= (int[]) args[idx];
                    if (ids!=null&&ids.length>0){
                        if (ids[0]==resolvedId){
                            ids[0]=notificationId;
                        }
                    }
                }
            }
            return super.afterInvoke(receiver, method, args, result, context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
            // Fixed layout (String package, Integer id, Notification) with no tag. A null
            // Notification fails the instanceof test, so that call passes through untouched.
            if (args!=null&&args[0] instanceof String&&args[1] instanceof Integer
                    &&args[2] instanceof Notification){
                String pkg= (String) args[0];
                int id= (int) args[1];
                resolvedId= (int) args[1];
                notificationId=id;
                Notification origin= (Notification) args[2];
                // The package is swapped for the host's before any rewriting. The rewriter and the
                // record still use the app's package, held in pkg.
                args[0]=context.getPackageName();
                if (origin!=null){
                    if (SandboxConstants.ENABLE_PROCESS_HOOK){
                        args[2]=NotificationRewriter.finishNotification(context, pkg, (Notification) args[2], false);
                    }else{
                        args[2]=NotificationRewriter.rewriteNotification(context, pkg, id, null, origin, false);
                    }
                }
                AltPackage altPackage= SandboxPackageManager.getInstance().getAltPackage(pkg);
                // Same state rules as the tagged enqueue: a missing package or state 0 records
                // normally, state 1 strips alerts first, and any other state is answered with the
                // app's id without being sent.
                if (altPackage!=null&&altPackage.notificationState!=0){
                    if (altPackage.notificationState!=1){
                        storeResult(new int[]{id});
                        return true;
                    }else {
                        args[2]=NotificationRewriter.stripNotificationAlerts((Notification) args[2]);
                        // Recorded with a null tag. On success the record's id is sent and is
                        // remembered for afterInvoke.
                        AltNotificationRecord record =ContextHolder.getInstance().enqueueNotification(pkg, notificationId, null,
                                SandboxConstants.ENABLE_PROCESS_HOOK?(Notification) args[2]:null, null, null);
                        if (record!=null){
                            args[1]=record.id;
                            resolvedId=record.id;
                        }
                    }
                }else{
                    AltNotificationRecord record =ContextHolder.getInstance().enqueueNotification(pkg, notificationId, null,
                            SandboxConstants.ENABLE_PROCESS_HOOK?(Notification) args[2]:null, null, null);
                    if (record!=null){
                        args[1]=record.id;
                        resolvedId=record.id;
                    }
                }
                if (SandboxConstants.ENABLE_PROCESS_HOOK){
                    storeResult(new int[]{id});
                    return true;
                }
            }
            return super.beforeInvoke(receiver, method, args, context);
        }
    }

    private static class CancelHook extends MethodHook{
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
            // Looks up the record with a null tag. The package is switched to the host's even when
            // no record matches.
            if (args!=null&&args.length>1&&args[0] instanceof String&&args[1] instanceof Integer){
                String pkg= (String) args[0];
                int id= (int) args[1];
                args[0]=context.getPackageName();
                AltNotificationRecord record =ContextHolder.getInstance().getNotificationRecord(pkg, id, null);
                if (record !=null){
                    args[1]=record.id;
                }
            }
            return super.beforeInvoke(receiver, method, args, context);
        }
    }

    private static class CancelAllHook extends MethodHook{
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
            // All of the package's notification records are dropped from ContextHolder, and the
            // call returns true with a null stored result instead of being passed on.
            if (args!=null&&args.length>0&&args[0] instanceof String){
                String pkg= (String) args[0];
                ContextHolder.getInstance().removePackage(pkg);
                storeResult(null);
                return true;
            }
            return super.beforeInvoke(receiver, method, args, context);
        }
    }
}
