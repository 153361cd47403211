package com.ixtatec.assistant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtatec.assistant.sdk.HomeActivity;
import com.ixtatec.assistant.sdk.R;
import com.ixtatec.assistant.sdk.account.AccountFragment;
import com.ixtatec.assistant.sdk.account.AccountManager2;
import com.ixtatec.assistant.sdk.biz.other.SettingActivity;
import com.melvabex.sdk.business.share.oversea.ShareActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The account tab, from the launcher Activity, against the box server stand-in (its login and
 * contribute rows: AccountsTest, PurchaseTest).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTabTest {
    @ClassRule
    public static final BoxServerRule SERVER = new BoxServerRule();

    static View tabView(FragmentActivity activity, Class<? extends Fragment> tab) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    static void showTab(ViewPager pager, int tab) {
        pager.setCurrentItem(tab == 0 ? 1 : 0);
        pager.setCurrentItem(tab);
        ResourceTabTest.idle();
    }

    @Test
    public void nameScoreFacebookSettingsAndShare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FragmentActivity activity = (FragmentActivity) AppStartTest.startLauncher();
        ViewPager pager = activity.findViewById(R.id.pager_tabs);
        showTab(pager, HomeActivity.TAB_ACCOUNT);
        View tab = tabView(activity, AccountFragment.class);
        // logged out
        assertEquals(View.VISIBLE, tab.findViewById(R.id.user_name_log_out).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.user_name_logined).getVisibility());

        // logged in, with the server's config (as the main tab stores it): Facebook and share rows
        AccountManager2.getInstance().saveLogin("player@box.test", 50, "tok");
        String fanPage = SERVER.server.getUrl() + "/pages/fan-page.html";
        BoxPrefs.setFaceBookPage(fanPage);
        BoxPrefs.setFbPageId("100000000000001");
        BoxPrefs.setShareBannerUrl(SERVER.server.getUrl() + "/images/share-banner.png");
        showTab(pager, HomeActivity.TAB_ACCOUNT);
        assertEquals("player@box.test", ((TextView) tab.findViewById(R.id.user_name_logined)).getText().toString());
        assertEquals(View.GONE, tab.findViewById(R.id.user_name_log_out).getVisibility());
        assertEquals("50", ((TextView) tab.findViewById(R.id.user_score)).getText().toString());
        assertEquals("Score:", ((TextView) tab.findViewById(R.id.score_tips)).getText().toString());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.layId_facebook).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.layId_share).getVisibility());

        // Facebook page: the web address without the Facebook app, the app's page with it
        tab.findViewById(R.id.layId_facebook).performClick();
        assertEquals(Uri.parse(fanPage), shadowOf(app).getNextStartedActivity().getData());
        Intent fbPage = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000001"));
        ResolveInfo facebookApp = new ResolveInfo();
        facebookApp.activityInfo = new ActivityInfo();
        facebookApp.activityInfo.packageName = "com.facebook.katana";
        facebookApp.activityInfo.name = "com.facebook.katana.IntentUriHandler";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(fbPage, facebookApp);
        tab.findViewById(R.id.layId_facebook).performClick();
        assertEquals(fbPage.getData(), shadowOf(app).getNextStartedActivity().getData());

        // settings: feedback goes to the server
        tab.findViewById(R.id.layId_setting).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        Activity settingScreen = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
        settingScreen.findViewById(R.id.btn_feedback_send).performClick();
        ResourceTabTest.idle();
        assertEquals(app.getString(R.string.setting_feedback_empty), ResourceTabTest.latestToast());
        ((EditText) settingScreen.findViewById(R.id.edt_feedback_message)).setText("The map does not load");
        ((EditText) settingScreen.findViewById(R.id.edt_feedback_contacts)).setText("player@box.test");
        settingScreen.findViewById(R.id.btn_feedback_send).performClick();
        ResourceTabTest.waitFor(() -> app.getString(R.string.setting_feedback_sent).equals(ResourceTabTest.latestToast()));
        assertEquals("The map does not load", SERVER.server.getFeedback().get(0).get("message").getAsString());
        assertEquals("player@box.test", SERVER.server.getFeedback().get(0).get("contacts").getAsString());

        // share, with the Facebook app: the server's share data first, then the kept one
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        String shareUrl = SERVER.server.getUrl() + "/pages/share.html";
        tab.findViewById(R.id.layId_share).performClick();
        ResourceTabTest.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(shareUrl, share.getStringExtra("url"));
        assertEquals("Game Box", share.getStringExtra("title"));
        assertEquals(SERVER.server.getUrl() + "/images/share-icon.png", share.getStringExtra("thumb"));
        assertEquals(BoxPrefs.getShareDesc() + shareUrl, share.getStringExtra("content"));
        tab.findViewById(R.id.layId_share).performClick();
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(shareUrl, share.getStringExtra("url"));
        assertEquals("Game Box", share.getStringExtra("title"));
        assertEquals(SERVER.server.getUrl() + "/images/share-icon.png", share.getStringExtra("thumb"));
        assertEquals(BoxPrefs.getShareDesc() + shareUrl, share.getStringExtra("content"));
    }
}
