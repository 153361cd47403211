package com.melvabex.sandbox.s.proxy;

import static com.melvabex.sandbox.utilities.SandboxIntents.decodeUidIntent;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.melvabex.sandbox.SandboxLauncher;
import com.melvabex.sandbox.service.AltActivityManager;
import com.melvabex.sandbox.service.SandboxHost;
import com.melvabex.sandbox.utilities.SandboxIntents.UidIntent;

/**
 * Handles shortcuts
 */

public class ShortcutProxy extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AltActivityManager altActivityManager = AltActivityManager.getInstance(this);
        UidIntent getLaunchIntent = decodeUidIntent(getIntent());
        if (getLaunchIntent == null) {
            finish();
            return;
        }

        ResolveInfo info = altActivityManager.getPackageManager().resolveActivity(getLaunchIntent.uid, getLaunchIntent.intent, 0);
        if (info == null || info.activityInfo == null
                || !altActivityManager.getPackageManager().isPackageAvailable(getLaunchIntent.uid, info.activityInfo.packageName)) {
            SandboxHost application = (SandboxHost) SandboxLauncher.getApplication();
            int shortcut =application.getUserId();
            Toast.makeText(getApplicationContext(),shortcut,Toast.LENGTH_LONG).show();
        } else {
            altActivityManager.startActivityWithoutOptions(getLaunchIntent.uid, getLaunchIntent.intent);
        }

        finish();
    }
}
