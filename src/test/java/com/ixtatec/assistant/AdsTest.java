package com.ixtatec.assistant;

import static com.ixtatec.assistant.AdTestSupport.adsForThisApp;
import static com.ixtatec.assistant.AdTestSupport.await;
import static com.ixtatec.assistant.AdTestSupport.collect;
import static com.ixtatec.assistant.AdTestSupport.page;
import static com.ixtatec.assistant.AdTestSupport.storePolicy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.melvabex.fusionads.AdException;
import com.melvabex.fusionads.adview.ui.AdODialogView;
import com.melvabex.fusionads.adview.ui.AdOInsertScreenView;
import com.melvabex.fusionads.adview.ui.InterstitialActivity;
import com.melvabex.fusionads.formats.AdItem;
import com.melvabex.fusionads.formats.AdType;
import com.melvabex.fusionads.formats.VNativeBannerAdView;
import com.melvabex.fusionads.ui.GPForwardActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final String TEST_NATIVE_UNIT = "ca-app-pub-3940256099942544/2247696110";

    private final List<AdItem> ads = new CopyOnWriteArrayList<>();
    private final List<AdException> failures = new CopyOnWriteArrayList<>();

    @Test
    public void bannerFillsItsContainer() throws Exception {
        adsForThisApp(false);
        Activity home = AppStartTest.startLauncher();
        final FrameLayout container = new FrameLayout(home);

        AdManager.showBannerAd(home, container, 6);
        await(() -> container.getChildCount() > 0);

        assertTrue(container.getChildAt(0) instanceof VNativeBannerAdView);
        TextView title = container.findViewById(R.id.ad_title);
        assertEquals("Test app " + TEST_NATIVE_UNIT, title.getText().toString());
    }

    @Test
    public void nativeAdLoadsThroughThePolicyAndRendersInAListRow() throws Exception {
        Application app = adsForThisApp(false);
        Activity home = AppStartTest.startLauncher();

        AdManager.loadAd(home, 19, collect(ads, failures));
        await(() -> !ads.isEmpty());
        AdItem ad = ads.get(0);
        assertEquals(6, ad.getPlacement());
        assertEquals(19, ad.getSource());
        assertEquals(AdType.AppInstall, ad.getType());
        FrameLayout row = new FrameLayout(home);
        AdManager.renderNativeAd(home, row, ad);
        assertNotNull(row.findViewById(R.id.ad_image_container));
        assertEquals("A test app-install ad", ((TextView) row.findViewById(R.id.ad_body)).getText().toString());

        // An Audience Network ad shows its own title.
        storePolicy(app, page(19, "fb-unit", 4));
        AdManager.loadAd(home, 19, collect(ads, failures));
        await(() -> ads.size() > 1);
        AdManager.renderNativeAd(home, row, ads.get(1));
        assertEquals("Test ad fb-unit", ((TextView) row.findViewById(R.id.ad_title)).getText().toString());

        // A page whose one network does not fill reports "no fill".
        storePolicy(app, page(19, "unit-b", 6));
        MobileAds.fill = false;
        AdManager.loadAd(home, 19, collect(ads, failures));
        await(() -> !failures.isEmpty());
        assertEquals("no fill", failures.get(0).getMessage());
    }

    @Test
    public void interstitialIsShownByInterstitialActivity() throws Exception {
        Application app = adsForThisApp(false);
        List<String> events = new CopyOnWriteArrayList<>();
        AdManager.registerAdListener((event, param) -> events.add(event));
        storePolicy(app, page(7, "unit-i", 7));
        AdManager.loadAd(app, 7, collect(ads, failures));
        await(() -> !ads.isEmpty());
        InterstitialAd interstitial = (InterstitialAd) ads.get(0).getNativeAd();
        assertTrue(interstitial.isLoaded());

        Intent show = new Intent(app, InterstitialActivity.class).putExtra("pageId", 7);
        assertNotNull(app.getPackageManager().resolveActivity(show, 0));
        Activity activity = Robolectric.buildActivity(InterstitialActivity.class, show).setup().get();
        await(() -> events.contains("event_ad_show"));
        assertFalse(interstitial.isLoaded());
        assertFalse(activity.isFinishing());

        Intent none = new Intent(app, InterstitialActivity.class).putExtra("pageId", 8);
        assertTrue(Robolectric.buildActivity(InterstitialActivity.class, none).setup().get().isFinishing());
    }

    @Test
    public void adClickIsFollowedToTheStore() throws Exception {
        Application app = adsForThisApp(false);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/click", exchange -> redirect(exchange, "/hop"));
        server.createContext("/hop", exchange -> redirect(exchange, "market://details?id=com.example.game&referrer=ad42"));
        server.start();
        try {
            String click = "http://127.0.0.1:" + server.getAddress().getPort() + "/click";
            ArrayList<String> clicks = new ArrayList<>(Collections.singletonList(click));

            GPForwardActivity.start(app, "Example Game", null, clicks, -1, "com.example.game", 19, 8);
            assertEquals("Could not open Google Play", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app).getNextStartedActivity());

            PackageInfo play = new PackageInfo();
            play.packageName = "com.android.vending";
            shadowOf(app.getPackageManager()).installPackage(play);
            assertEquals("market://details?id=com.example.game&referrer=ad42", forward(app, clicks, "com.example.game"));
            // A chain that ends at another app's page opens the expected app's plain page.
            assertEquals("market://details?id=com.example.other", forward(app, clicks, "com.example.other"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void screenOffAndReturnTriggerTheInsertScreenAd() throws Exception {
        Application app = adsForThisApp(false);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, "com.ixtatec.assistant.sdk.HomeActivity");
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(top));
        File marker = new File(app.getFilesDir(), "tag_app_out_screen");

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertTrue(marker.isDirectory());
        Activity home = AppStartTest.startLauncher();
        ShadowLooper.idleMainLooper();
        assertEquals(1, AdTriggerManager.getInsertTriggerCount(app));
        assertFalse(marker.exists());

        final int[] closed = {0};
        AdOInsertScreenView insert = new AdOInsertScreenView(home);
        insert.setAdCallback(() -> closed[0]++);
        home.setContentView(insert);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(1, closed[0]);
        insert.findViewById(R.id.ad_close).performClick();
        assertEquals(2, closed[0]);
        assertNotNull(new AdODialogView(home).findViewById(R.id.ad_game_download));
    }

    @Test
    public void policyDefaultsStoredPagesAndVersionUpgrade() throws Exception {
        Application app = adsForThisApp(false);
        AdPageConfig defaults = AdManager.getPageConfig(app, 19);
        assertTrue(defaults.isEnabled());
        assertEquals(-1, defaults.getPriority());
        assertEquals(5, defaults.getAdSlots().size());

        storePolicy(app, page(30, "unit-p", 6));
        assertEquals(30, AdManager.getPageConfig(app, 30).getPriority());
        assertNull(AdManager.getPageConfig(app, 19));
        AdManager.loadAd(app, 19, collect(ads, failures));
        assertEquals("ad can not load", failures.get(0).getMessage());

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        adsForThisApp(true);
        assertEquals(-1, AdManager.getPageConfig(app, 30).getPriority());
    }

    @Test
    public void adEventsReachTheLoggerAndTheIntervalStore() throws Exception {
        Application app = adsForThisApp(false);
        List<String> events = new CopyOnWriteArrayList<>();
        AdManager.registerAdListener((event, param) -> events.add(event + " " + param.get("channel")));
        Activity home = AppStartTest.startLauncher();
        AdManager.loadAd(home, 19, collect(ads, failures));
        await(() -> !ads.isEmpty());

        FrameLayout row = new FrameLayout(home);
        ((ViewGroup) home.findViewById(android.R.id.content)).addView(row);
        AdManager.renderNativeAd(home, row, ads.get(0));
        View cta = row.findViewById(R.id.ad_cta);
        cta.performClick();

        for (String event : new String[]{"event_admob_load_result", "event_ad_load", "event_ad_show_for_biz",
                "event_ad_show", "event_ad_click"}) {
            assertTrue(event + " in " + events, events.contains(event + " gp"));
        }
        assertTrue(PreferencesRegistry.getInstance().getPreferences(app, "interval").contains("19"));
    }

    private static String forward(Application app, ArrayList<String> clicks, String packageName) {
        GPForwardActivity.start(app, "Example Game", null, clicks, -1, packageName, 19, 8);
        Intent intent = shadowOf(app).getNextStartedActivity();
        Activity forward = Robolectric.buildActivity(GPForwardActivity.class, intent).setup().get();
        final Intent[] store = new Intent[1];
        await(() -> (store[0] = shadowOf(forward).getNextStartedActivity()) != null);
        assertEquals("com.android.vending", store[0].getPackage());
        assertTrue(forward.isFinishing());
        return store[0].getData().toString();
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }
}
