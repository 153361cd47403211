package com.ixtatec.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtatec.assistant.sdk.BoxApplication;
import com.ixtatec.assistant.sdk.HomeActivity;
import com.ixtatec.assistant.sdk.account.AccountFragment;
import com.ixtatec.assistant.sdk.account.AccountInfoProvider;
import com.ixtatec.assistant.sdk.account.AccountManager2;
import com.ixtatec.assistant.sdk.biz.SignInActivity;
import com.melvabex.sdk.business.iab.oversea.pay.GooglePlayActivity;
import com.melvabex.sdk.business.iab.oversea.subscribe.OrderActivity;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Login with a device account from the account tab, against the box server stand-in, and the
 * account provider the sandboxed game asks.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    @ClassRule
    public static final BoxServerRule SERVER = new BoxServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAccountManager accounts = shadowOf(AccountManager.get(app));

    @Test
    public void loginWithADeviceAccountFromTheAccountTab() throws Exception {
        accounts.addAccount(new Account("ann@box.test", "com.google"));
        accounts.addAccount(new Account("bob@box.test", "com.google"));
        accounts.addAccount(new Account("bob@work.test", "com.example.work"));
        View tab = openAccountTab();
        tab.findViewById(R.id.layId_userInfo).performClick();
        ListView chooser = ShadowDialog.getLatestDialog().findViewById(R.id.lv_account);
        assertEquals(3, chooser.getAdapter().getCount());
        assertEquals("ann@box.test", chooser.getAdapter().getItem(0));
        assertEquals("bob@box.test", chooser.getAdapter().getItem(1));

        shadowOf(chooser).performItemClick(1);
        AdTestSupport.await(() -> AccountManager2.getInstance().isLoggedIn());
        assertEquals("bob@box.test", ((TextView) tab.findViewById(R.id.user_name_logined)).getText().toString());
        assertEquals("50", ((TextView) tab.findViewById(R.id.user_score)).getText().toString());

        // A restart of the app reads the login back from the preferences file.
        ShadowLooper.idleMainLooper();
        android.app.QueuedWork.waitToFinish();
        assertTrue(readPrefsFile().contains("bob@box.test"));
        BoxPrefs.init(app);
        assertEquals("bob@box.test", AccountManager2.getInstance().getAccountName());
        assertEquals(50, AccountManager2.getInstance().getScore());

        tab.findViewById(R.id.txtId_sign).performClick();
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
        assertEquals("bob@box.test", ((TextView) screen.findViewById(R.id.sign_in_account)).getText().toString());
        assertEquals("Coins: 50", ((TextView) screen.findViewById(R.id.sign_in_coins)).getText().toString());
    }

    @Test
    public void addAnAccountFromTheChooserAndLogInWithIt() {
        accounts.addAuthenticator("com.google");
        View tab = openAccountTab();
        tab.findViewById(R.id.layId_userInfo).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView chooser = dialog.findViewById(R.id.lv_account);
        assertEquals(1, chooser.getAdapter().getCount());
        chooser.getAdapter().getView(0, null, chooser).performClick();
        assertFalse(dialog.isShowing());

        Activity home = (Activity) tab.getContext();
        AdTestSupport.await(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult addScreen = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(0, addScreen.requestCode);
        accounts.addAccount(new Account("cat@box.test", "com.google"));
        shadowOf(home).receiveResult(addScreen.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, "cat@box.test")
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        AdTestSupport.await(() -> AccountManager2.getInstance().isLoggedIn());
        assertEquals("cat@box.test", ((TextView) tab.findViewById(R.id.user_name_logined)).getText().toString());
    }

    /** A chooser closed without a pick, and the buy with no device account. */
    @Test
    public void aCancelledChooserLogsInNobodyAndABuyWithoutAccountsSkipsIt() {
        accounts.addAccount(new Account("ann@box.test", "com.google"));
        View tab = openAccountTab();
        tab.findViewById(R.id.layId_userInfo).performClick();
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertFalse(AccountManager2.getInstance().isLoggedIn());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.user_name_log_out).getVisibility());

        Activity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
        AccountFacade.startPurchase(orders, "box-key", "coins_100");
        ShadowDialog.getLatestDialog().cancel();
        assertNull(shadowOf(orders).getNextStartedActivity());

        accounts.removeAllAccounts();
        AccountFacade.startPurchase(orders, "box-key", "coins_100");
        Intent buy = shadowOf(orders).getNextStartedActivity();
        assertEquals(GooglePlayActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("", buy.getStringExtra("account"));
    }

    static View openAccountTab() {
        FragmentActivity home = (FragmentActivity) Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.pager_tabs)).setCurrentItem(HomeActivity.TAB_ACCOUNT);
        ShadowLooper.idleMainLooper();
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AccountFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no account tab");
    }

    private String readPrefsFile() throws Exception {
        return new String(java.nio.file.Files.readAllBytes(new java.io.File(app.getDataDir(),
                "shared_prefs/boxsp.xml").toPath()), "UTF-8");
    }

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
