package com.melvabex.sandbox.r.android.accounts;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.accounts.AccountManager}: its members as the engine reaches them by reflection (null where absent). */
public class AccountManager {
    public static Class<?> Class = RefClass.load(AccountManager.class, "android.accounts.AccountManager");
    public static RefObject<android.accounts.IAccountManager> mService;
}
