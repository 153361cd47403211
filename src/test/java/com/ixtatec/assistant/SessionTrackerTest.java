package com.ixtatec.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixtatec.assistant.sdk.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.UUID;

/**
 * SessionTracker as BoxApplication registers it, driven by the launcher Activity's lifecycle. The
 * app's classes are instrumented here, so their System.currentTimeMillis is Robolectric's clock
 * (the session timeout is 60 s), and the class gets its own sandbox: SessionTracker registers its
 * callbacks once per class loader, on the first Application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixtatec.assistant")
public class SessionTrackerTest {

    private static UUID awaitSessionOtherThan(UUID previous) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            UUID id = SessionTracker.getSessionId();
            if (id != null && !id.equals(previous)) {
                return id;
            }
            Thread.sleep(25);
        }
        return null;
    }

    @Test
    public void activityLifecycleStartsAndEndsSessions() throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        UUID first = awaitSessionOtherThan(null);
        assertNotNull(first);

        // Back within the timeout: the same session, one interruption.
        home.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        home.restart().resume();
        Thread.sleep(200);
        assertEquals(first, SessionTracker.getSessionId());

        // Back after the timeout: the session is reported ended and a new one starts.
        home.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        home.restart().resume();
        UUID second = awaitSessionOtherThan(first);
        assertNotNull(second);
        assertNotEquals(first, second);

        // The stop hands the queued Facebook events to the SDK's store.
        home.pause().stop();
        String store = AnalyticsTest.facebookStore("fb_mobile_deactivate_app", first.toString());
        assertTrue(store, store.contains("fb_mobile_activate_app"));
        assertTrue(store, store.contains(first.toString()));
        // The ended session: 5 s long (start to last seen), one interruption.
        assertTrue(store, store.matches("(?s).*\"_valueToSum\":5(\\.\\d+)?[,}].*"));
        assertTrue(store, store.contains("\"session_interruptions\":\"1\""));
        for (int i = 0; i < 100 && !second.equals(sessionSaved()); i++) {
            Thread.sleep(25);
        }
        assertEquals(second, sessionSaved());
    }

    private static UUID sessionSaved() {
        ActivitySession saved = ActivitySession.load();
        return saved != null ? saved.getSessionId() : null;
    }
}
