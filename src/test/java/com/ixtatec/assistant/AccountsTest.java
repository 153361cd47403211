package com.ixtatec.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;

import com.ixtatec.assistant.sdk.account.AccountInfoProvider;
import com.ixtatec.assistant.sdk.account.AccountManager2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /** What a game in the sandbox asks the box's account provider, through the authority it computes. */
    @Test
    public void accountInfoProviderAnswersTheGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        Uri uri = Uri.parse("content://" + AccountInfoProvider.authority);
        assertEquals("com.ixtatec.assistant.account.AccountInfoProvider", AccountInfoProvider.authority);

        assertNull(resolver.call(uri, "action_account_info", null, null));
        AccountManager2.getInstance().saveLogin("player@example.com", 12, "tok-1");
        assertEquals("tok-1", resolver.call(uri, "action_account_info", null, null).getString("token"));
        assertEquals("player@example.com", resolver.call(uri, "action_account_info", null, null).getString("accountName"));
        assertEquals("tok-1", ConfigManager.sandboxToken);
        AccountManager2.getInstance().logout();
        assertNull(resolver.call(uri, "action_account_info", null, null));
        assertEquals("", ConfigManager.sandboxToken);

        assertFalse(resolver.call(uri, "action_trial_over", null, null).getBoolean("trialOver"));
        app.getSharedPreferences("boxsp", 0).edit().putBoolean("isBuyTry", true).commit();
        assertTrue(resolver.call(uri, "action_trial_over", null, null).getBoolean("trialOver"));

        JSONObject device = new JSONObject(resolver.call(uri, "action_device_info", null, null).getString("deviceInfo"));
        assertEquals(app.getPackageName(), device.getString("pkgName"));
        assertEquals("gp", device.getString("channel"));
        assertEquals(Build.MODEL, device.getString("model"));
        assertEquals(Build.VERSION.SDK_INT, device.getInt("sdkInt"));

        assertNull(resolver.call(uri, "action_unknown", null, null));
    }
}
