package com.melvabex.sandbox.hook;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.IInterface;

import com.ixtatec.assistant.BadgeApplier;

import java.lang.reflect.Method;

/**
 * Proxy for a launcher's badge provider. A badge the sandboxed app writes names its own package,
 * which the launcher does not know, so the row goes to the sandbox's badge record through the
 * given applier and the launcher's provider is not called.
 */
public class BadgeHook extends ContentProviderHook {
    private BadgeApplier badgeApplier;

    public BadgeHook(Context context, IInterface origin, BadgeApplier badgeApplier) {
        super(context, origin, "badge");
        this.badgeApplier = badgeApplier;
    }

    @Override
    protected void installHooks() {
        super.installHooks();
        methodHooks.put("insert", new InsertBadgeHook());
        methodHooks.put("update", new UpdateBadgeHook());
    }

    private void applyBadge(Object[] args) {
        int valuesIdx = BinderHookHandler.indexOfInstance(args, ContentValues.class, 0);
        if (valuesIdx >= 0 && badgeApplier != null) {
            badgeApplier.applyBadge((ContentValues) args[valuesIdx]);
        }
    }

    private class InsertBadgeHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
            applyBadge(args);
            // insert answers with the uri it was given.
            int uriIdx = BinderHookHandler.indexOfInstance(args, Uri.class, 0);
            storeResult(uriIdx >= 0 ? args[uriIdx] : null);
            return true;
        }
    }

    private class UpdateBadgeHook extends MethodHook {
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
            applyBadge(args);
            // One row counts as updated.
            storeResult(Integer.valueOf(1));
            return true;
        }
    }
}
