package com.melvabex.sandbox.hook;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.IInterface;
import android.os.RemoteException;

import com.ixtatec.assistant.RemoteServiceHolder;
import com.melvabex.sandbox.alt.client.AltClientProcess;
import com.melvabex.sandbox.download.AltDownloadRequest;
import com.melvabex.sandbox.download.IAltDownloadManager;
import com.melvabex.sandbox.utilities.MyLog;

import java.lang.reflect.Method;

/**
 * Proxy for the "downloads" provider. A download the sandboxed app enqueues is inserted under the
 * host package, and the sandbox's download manager records who asked for it, so the completion
 * broadcast can be sent back to the sandboxed receiver.
 */
public class DownloadProviderHook extends ContentProviderHook {
    private static final String COLUMN_NOTIFICATION_PACKAGE = "notificationpackage";
    private static final String COLUMN_NOTIFICATION_CLASS = "notificationclass";
    private static final String COLUMN_NOTIFICATION_EXTRAS = "notificationextras";

    public DownloadProviderHook(Context context, IInterface origin) {
        super(context, origin, "downloads");
    }

    @Override
    protected void installHooks() {
        super.installHooks();
        methodHooks.put("insert", new InsertDownloadHook());
    }

    private static class InsertDownloadHook extends MethodHook {
        /**
         * The sandboxed app's notification target, kept from beforeInvoke for afterInvoke.
         */
        private String notificationPkg;
        private String notificationClass;
        private String notificationExtras;
        private MethodHook hook = MethodHook.firstArgHook();

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
            hook.beforeInvoke(receiver, method, args, context);
            notificationPkg = null;
            notificationClass = null;
            notificationExtras = null;
            int valuesIdx = BinderHookHandler.indexOfInstance(args, ContentValues.class, 0);
            if (valuesIdx >= 0) {
                ContentValues values = (ContentValues) args[valuesIdx];
                notificationPkg = values.getAsString(COLUMN_NOTIFICATION_PACKAGE);
                notificationClass = values.getAsString(COLUMN_NOTIFICATION_CLASS);
                notificationExtras = values.getAsString(COLUMN_NOTIFICATION_EXTRAS);
                // The download provider accepts only the caller's own package here.
                if (notificationPkg != null) {
                    values.put(COLUMN_NOTIFICATION_PACKAGE, context.getPackageName());
                }
            }
            return super.beforeInvoke(receiver, method, args, context);
        }

        @Override
        protected Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context context) {
            if (result instanceof Uri) {
                AltDownloadRequest request = new AltDownloadRequest();
                request.id = ContentUris.parseId((Uri) result);
                request.packageName = AltClientProcess.getInitPackage();
                request.notificationPkg = notificationPkg;
                request.notificationClass = notificationClass;
                request.notificationextras = notificationExtras;
                IAltDownloadManager downloadManager = RemoteServiceHolder.getInstance().getDownloadManager();
                if (downloadManager != null) {
                    try {
                        downloadManager.enqueue(AltClientProcess.getVuid(), request);
                    } catch (RemoteException e) {
                        MyLog.e_e("download enqueue failed", e);
                    }
                }
            }
            return super.afterInvoke(receiver, method, args, result, context);
        }
    }
}
