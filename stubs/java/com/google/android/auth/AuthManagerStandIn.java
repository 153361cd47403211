package com.google.android.auth;

import android.os.Bundle;

/**
 * Stand-in for Google sign-in's token service (Google Play services' IAuthManagerService behind
 * the intent "com.google.android.auth.GetToken"). There is no Google account server: every request
 * is answered with a token made from the account, the scope and the package name the request
 * carries ("androidPackageName" in its options).
 */
public class AuthManagerStandIn extends IAuthManagerService.Stub {
    public static final String BIND_ACTION = "com.google.android.auth.GetToken";

    @Override
    public Bundle getToken(String accountName, String scope, Bundle options) {
        String packageName = options != null ? options.getString("androidPackageName") : null;
        Bundle result = new Bundle();
        result.putString("authtoken", "stand-in:" + accountName + ":" + scope + ":" + packageName);
        result.putString("authAccount", accountName);
        return result;
    }
}
