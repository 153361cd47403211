/*
 * Exposes login and device state to other processes through ContentProvider.call, where the method
 * name chooses which values go into the returned Bundle. Account data comes from AccountManager2,
 * the trial flag from BoxPrefs, and device info from GlobalConfigLoader as a JSON string. The
 * query, insert, update, delete and getType overrides hold no data and return only null or 0.
 */
package com.ixtatec.assistant.sdk.account;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ixtatec.assistant.BoxPrefs;
import com.ixtatec.assistant.GlobalConfigLoader;
import com.ixtatec.assistant.sdk.BoxApplication;

import org.json.JSONObject;

public class AccountInfoProvider extends ContentProvider {

    /**
     * The authority is built from the host package name, so it differs for each installed app.
     * Because of this, the BoxApplication instance must exist when this class is loaded.
     */
    public static final String authority = BoxApplication.getInstance()
            .getPackageName() + ".account.AccountInfoProvider";

    public static final String simpleName = AccountInfoProvider.class.getSimpleName();

    private static final int URI_CODE = 1;

    static {
        new UriMatcher(UriMatcher.NO_MATCH).addURI(authority, simpleName, URI_CODE);
    }

    /**
     * Returns null for an empty method name, and for action_account_info when no one is logged in,
     * so callers must check for null. action_device_info always returns a Bundle, but without the
     * deviceInfo key when loading the info yields null. Unknown method names are passed to
     * ContentProvider's default call, which returns null.
     */
    @Override
    @Nullable
    public Bundle call(@NonNull String method, @Nullable String arg,
        @Nullable Bundle extras) {
        Bundle bundle = null;
        if (!TextUtils.isEmpty(method)) {
            switch (method) {
                case "action_account_info":
                    if (AccountManager2.getInstance().isLoggedIn()) {
                        bundle = new Bundle();
                        bundle.putString("token", AccountManager2.getInstance().getToken());
                        bundle.putString("accountName", AccountManager2.getInstance().getAccountName());
                    }
                    break;
                case "action_trial_over":
                    bundle = new Bundle();
                    bundle.putBoolean("trialOver", BoxPrefs.isBuyTry());
                    break;
                case "action_device_info":
                    bundle = new Bundle();
                    JSONObject json = GlobalConfigLoader.loadDeviceInfo(getContext());
                    if (json != null) {
                        // Sent as a string because a Bundle cannot hold a JSONObject directly.
                        bundle.putString("deviceInfo", json.toString());
                    }
                    break;
                default:
                    bundle = super.call(method, arg, extras);
                    break;
            }
        }

        return bundle;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    @Nullable
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    @Nullable
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    /**
     * Returns true so the provider counts as loaded; it has no storage to open.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    @Nullable
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection,
        @Nullable String selection, @Nullable String[] selectionArgs,
        @Nullable String sortOrder) {
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
        @Nullable String[] selectionArgs) {
        return 0;
    }
}
