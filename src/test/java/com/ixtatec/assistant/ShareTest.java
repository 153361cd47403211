package com.ixtatec.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.melvabex.sdk.business.share.ShareHelper;
import com.melvabex.sdk.business.share.oversea.ShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The account tab's share: ShareHelper.share as AccountFragment calls it, from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private static final String FB = "com.facebook.katana";

    @Test
    public void withoutFacebookSharesThroughTheChooser() throws Exception {
        Activity home = AppStartTest.startLauncher();
        ShareHelper.share(home, "Box", "Play with us http://127.0.0.1/box", "http://127.0.0.1/box",
                "http://127.0.0.1/icon.png", null);

        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Box", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Play with us http://127.0.0.1/box", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withFacebookSharesTheLinkThroughFacebooksDialog() throws Exception {
        installFacebookApp();
        Activity home = AppStartTest.startLauncher();
        ShareHelper.share(home, "Box", "Play with us http://127.0.0.1/box", "http://127.0.0.1/box",
                "http://127.0.0.1/icon.png", null);

        Intent hosted = shadowOf(home).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), hosted.getComponent().getClassName());
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, hosted).create().get();
        Intent facebook = shadowOf(share).getNextStartedActivityForResult().intent;
        assertEquals(FB, facebook.getPackage());
        assertEquals("com.facebook.platform.PLATFORM_ACTIVITY", facebook.getAction());
        Bundle args = facebook.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        assertEquals("http://127.0.0.1/box", args.getString("LINK"));
        assertEquals("Play with us http://127.0.0.1/box", args.getString("QUOTE"));
        assertTrue(share.isFinishing());
    }

    /**
     * A device with the Facebook app: its platform activity and the provider of the protocol
     * versions it speaks (the SDK skips the app's signature check on a debuggable app on an emulator).
     */
    private static void installFacebookApp() {
        ShadowBuild.setBrand("generic");
        // The SDK looks at the app it was set up with: in a JVM that ran other tests before, that
        // app's first instance.
        FacebookSdk.getApplicationContext().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = FB;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = FB;
        ProviderInfo provider = new ProviderInfo();
        provider.authority = FB + ".provider.PlatformProvider";
        provider.packageName = FB;
        provider.name = VersionProvider.class.getName();
        provider.applicationInfo = info.applicationInfo;
        info.providers = new ProviderInfo[]{provider};
        pm.installPackage(info);
        ComponentName platform = new ComponentName(FB, FB + ".ProxyAuth");
        pm.addActivityIfNotPresent(platform);
        IntentFilter filter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(platform, filter);
        HostDevice.DeviceProvider.install(VersionProvider.class, provider.authority);
    }

    /** The Facebook app's provider of its platform versions. */
    public static class VersionProvider extends HostDevice.DeviceProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"version"});
            for (int version : new int[]{20130618, 20160327, 20170417}) {
                cursor.addRow(new Object[]{version});
            }
            return cursor;
        }
    }
}
