package com.ixtatec.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AnalyticsTracker as BoxApplication.onCreate sets it up: events go to the tracker and to Facebook
 * app events. The test run's events address (box.events.url, set in the pom) refuses, so the
 * tracker keeps every event in its database; TrackerEventsTest has them posted.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /** The parameters of the events of that name still in the tracker's database, oldest first. */
    static List<JSONObject> stored(String event) throws Exception {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("com.melvabex.tracker.db");
        List<JSONObject> rows = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT params FROM events WHERE name = ? ORDER BY _id",
                new String[]{event})) {
            while (cursor.moveToNext()) {
                rows.add(new JSONObject(cursor.getString(0)));
            }
        } finally {
            db.close();
        }
        return rows;
    }

    @Test
    public void pageTraceLogsTheTimeSpentOnTheTracedPage() throws Exception {
        AnalyticsTracker.startPageTrace("ResourceListFragment", "");
        AnalyticsTracker.endPageTrace("MainStartFragment", "");
        AnalyticsTracker.endPageTrace("ResourceListFragment", "");

        List<JSONObject> traces = stored("BOX_APP_ACTIVITY_TIME_EVENT");
        assertEquals(1, traces.size());
        JSONObject trace = traces.get(0);
        assertEquals("ResourceListFragment", trace.getString("targetPage"));
        assertTrue(trace.getLong("endTime") >= trace.getLong("localStartTime"));
    }

    @Test
    public void gameTimeTraceAndGameErrorEvents() throws Exception {
        AnalyticsTracker.startGameTrace("com.mojang.minecraftpe", "MainActivity");
        AnalyticsTracker.endGameTrace("com.other.game", "MainActivity");
        // Only the package has to match.
        AnalyticsTracker.endGameTrace("com.mojang.minecraftpe", "OtherActivity");
        AnalyticsTracker.logGameError("com.mojang.minecraftpe", "crashed");

        List<JSONObject> times = stored("ACTION_MOD_GAME_TIME");
        assertEquals(1, times.size());
        assertEquals("com.mojang.minecraftpe", times.get(0).getString("packageName"));
        assertEquals("gameAppPageTime", times.get(0).getString("gameRecordPointType"));
        assertTrue(times.get(0).getLong("endTime") >= times.get(0).getLong("startTime"));
        JSONObject error = stored("ACTION_MOD_GAME_ERROR").get(0);
        assertEquals("crashed", error.getString("errorMsg"));
        assertEquals("gameAppError", error.getString("gameRecordPointType"));
    }

    /** The SDK's public onContextStop writes its queue of unsent events to its store file. */
    static String facebookStore(String... expected) throws Exception {
        AppEventsLogger.onContextStop();
        File store = FacebookSdk.getApplicationContext().getFileStreamPath("AppEventsLogger.persistedevents");
        String text = "";
        for (int i = 0; i < 100; i++) {
            try {
                text = new String(Files.readAllBytes(store.toPath()), StandardCharsets.ISO_8859_1);
            } catch (java.io.IOException e) {
                text = ""; // not written yet, or being replaced by the SDK's event thread
            }
            boolean all = true;
            for (String part : expected) {
                all &= text.contains(part);
            }
            if (all) {
                break;
            }
            Thread.sleep(50);
        }
        return text;
    }

    @Test
    public void facebookAppEventGetsTheEventWithItsParameters() throws Exception {
        assertTrue(FacebookSdk.isInitialized());
        assertEquals("box-facebook-app", FacebookSdk.getApplicationId());
        Map<String, String> params = new HashMap<>();
        params.put("rateSelectDialog", "4");
        AnalyticsTracker.logEvent("action_rateus_dialog_click_item", params);

        String store = facebookStore("action_rateus_dialog_click_item", "rateSelectDialog");
        assertTrue(store, store.contains("action_rateus_dialog_click_item"));
        assertTrue(store, store.contains("\"rateSelectDialog\":\"4\""));

        // an ad event with an empty value keeps the parameters it has
        AdEventLogger.logAdMobLoadError(3, null, 6, 120L, "unit-6", 10);
        store = facebookStore("event_admob_load_result", "unit-6");
        assertTrue(store, store.contains("\"adMobUnitId\":\"unit-6\""));
    }
}
