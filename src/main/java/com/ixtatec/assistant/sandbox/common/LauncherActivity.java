package com.ixtatec.assistant.sandbox.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melvabex.sandbox.service.AltActivityManager;
import com.melvabex.sandbox.utilities.MyLog;

/**
 * Launches a package installed in the sandbox: launchPackage opens this activity, which asks the
 * sandbox's activity manager to start the package's launcher activity for the user and closes.
 */
public class LauncherActivity extends Activity {

    private static final String EXTRA_USER_ID = "user_id";
    private static final String EXTRA_PACKAGE_NAME = "package_name";
    private static final String EXTRA_FROM = "from";

    /**
     * from names where the launch was asked for (the main tab passes "home").
     */
    public static void launchPackage(Context context, int userId, String packageName, String from) {
        Intent intent = new Intent(context, LauncherActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        intent.putExtra(EXTRA_FROM, from);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int userId = intent.getIntExtra(EXTRA_USER_ID, -1);
        String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
        MyLog.i("<LauncherActivity> launch %s for user %d from %s", packageName, userId,
                intent.getStringExtra(EXTRA_FROM));
        if (packageName != null && userId >= 0) {
            AltActivityManager.getInstance(this).launchPackage(userId, packageName);
        }
        finish();
    }
}
