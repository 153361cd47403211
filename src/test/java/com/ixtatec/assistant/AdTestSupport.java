package com.ixtatec.assistant;

import static org.junit.Assert.fail;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.melvabex.fusionads.AdException;
import com.melvabex.fusionads.AdLoadCallback;
import com.melvabex.fusionads.LoadIntervalStore;
import com.melvabex.fusionads.formats.AdItem;
import com.melvabex.fusionads.loader.AdCache;
import com.melvabex.fusionads.ui.AdClickResolver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Ad test helpers. Robolectric makes a new Application for every test but keeps static fields, so
 * the ad singletons BoxApplication set up (AdManager.init, once per process) are bound to this
 * test's app again, by the same init call.
 */
final class AdTestSupport {

    static Application adsForThisApp(boolean again) {
        Application app = RuntimeEnvironment.getApplication();
        if (again || AdManager.getAppContext() != app) {
            for (Class<?> type : new Class<?>[]{AdPolicyManager.class, LoadIntervalStore.class,
                    AdClickResolver.class, AdCache.class}) {
                setStatic(type, "instance", null);
            }
            setStatic(AdManager.class, "appContext", null);
            AdManager.init(app);
        }
        ForegroundAdCallback.lifecycleState = 0;
        MobileAds.fill = true;
        return app;
    }

    /** Runs the main looper until the condition holds; the loads themselves run on other threads. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A page config (its priority is the page id) with one slot per ad type. */
    static AdPageConfig page(int pageId, String placementId, int... adTypes) {
        AdPageConfig page = AdPageConfig.createWithPriority(pageId);
        page.setEnabled(true);
        for (int adType : adTypes) {
            AdPageConfig.AdSlotConfig slot = new AdPageConfig.AdSlotConfig();
            slot.setAdType(adType);
            slot.setPlacementId(placementId);
            slot.setTimeoutMillis(4000);
            page.getAdSlots().add(slot);
        }
        return page;
    }

    /** Stores a policy as the app keeps it and has AdPolicyManager read it. */
    static void storePolicy(Application app, AdPageConfig... pages) {
        AdConfigResponse policy = new AdConfigResponse();
        policy.setPageConfigs(new ArrayList<>(Arrays.asList(pages)));
        policy.setExpireTime(Long.MAX_VALUE);
        PreferencesRegistry.getInstance().getPreferences(app, "ad_policy").edit()
                .putString("policy", new Gson().toJson(policy)).commit();
        AdPolicyManager.getInstance(app).getCachedPolicy();
    }

    /** A load callback that collects the ads and the failures. */
    static AdLoadCallback collect(final List<AdItem> ads, final List<AdException> failures) {
        return new AdLoadCallback() {
            @Override
            public void onAdLoaded(List<AdItem> adItems) {
                ads.addAll(adItems);
            }

            @Override
            public void onAdFailed(AdException exception) {
                failures.add(exception);
            }
        };
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
