package com.melvabex.fusionads.ui;

import android.content.Context;

/**
 * Makes the hook for each click address (target) that AdClickResolver follows.
 */
public interface ResolveHookFactory {
    ResolveHook createHook(Context context, String target);
}
