package com.melvabex.sandbox.hook;

import android.content.Context;
import android.os.IInterface;

/**
 * The activity manager proxy installed at the host's start (HookManager.installHooks), before
 * any sandboxed app runs. It puts the proxy and its binder in place so that the sandbox's later
 * ActivityManagerHook wraps this proxy; calls made by the host itself pass to the system
 * unchanged.
 */
public class ActivityHook extends BinderHookHandler {

    protected ActivityHook(Context context, IInterface origin) {
        super(context, origin, "activity");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        // The host's own calls need no change; the sandbox's redirects live in ActivityManagerHook.
    }
}
