package com.ixtatec.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AnalyticsTracker as BoxApplication.onCreate sets it up: events go to the tracker (its database,
 * then the events address of the box.events.url setting) and to Facebook app events.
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

    private static JSONObject awaitPost(BlockingQueue<String> bodies, String event) throws Exception {
        for (String body; (body = bodies.poll(10, TimeUnit.SECONDS)) != null; ) {
            JSONObject json = new JSONObject(body);
            if (json.getString("event").equals(event)) {
                return json;
            }
        }
        throw new AssertionError("no post of " + event);
    }

    @Test
    public void eventIsStoredThenPostedToTheEventsAddress() throws Exception {
        URL address = new URL(System.getProperty(AnalyticsTracker.EVENTS_URL_PROPERTY));
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        AtomicInteger status = new AtomicInteger(503);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", address.getPort()), 0);
        server.createContext(address.getPath(), exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        server.start();
        try {
            Map<String, String> params = new HashMap<>();
            params.put("rateSelectDialog", "5");
            AnalyticsTracker.logEvent("action_rateus_dialog_click_item", params);
            JSONObject post = awaitPost(bodies, "action_rateus_dialog_click_item");
            assertEquals("box-tracker", post.getString("tracker_id"));
            assertEquals("5", post.getJSONObject("params").getString("rateSelectDialog"));
            // Refused: the event stays in the database, and goes out before the next one.
            assertEquals("5", stored("action_rateus_dialog_click_item").get(0).getString("rateSelectDialog"));

            status.set(200);
            AdReporter.reportAdLoadAfter(19, "ResourceListFragment", false);
            awaitPost(bodies, "action_rateus_dialog_click_item");
            post = awaitPost(bodies, "action_after_ad_load_biz");
            assertEquals("empty", post.getJSONObject("params").getString("param_has_ad"));
            assertEquals("19", post.getJSONObject("params").getString("param_ad_page_id"));
            for (int i = 0; i < 100 && !stored("action_after_ad_load_biz").isEmpty(); i++) {
                Thread.sleep(50);
            }
            assertTrue(stored("action_rateus_dialog_click_item").isEmpty());
            assertTrue(stored("action_after_ad_load_biz").isEmpty());
        } finally {
            server.stop(0);
        }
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
            text = store.exists() ? new String(Files.readAllBytes(store.toPath()), StandardCharsets.ISO_8859_1) : "";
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
    }
}
