package com.ixtatec.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * AnalyticsTracker's events as the start command runs the app: BoxServerRule starts the box server
 * stand-in and points box.events.url at its /events before the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerEventsTest {
    @ClassRule
    public static final BoxServerRule SERVER = new BoxServerRule();

    /** The last event of that name that the stand-in received (its GET /events lists them). */
    static JSONObject awaitPosted(BoxServerRule server, String event) throws Exception {
        for (int i = 0; i < 200; i++) {
            try (InputStream in = new URL(server.server.getUrl() + "/events").openStream()) {
                JSONArray posted = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (int j = posted.length() - 1; j >= 0; j--) {
                    if (posted.getJSONObject(j).getString("event").equals(event)) {
                        return posted.getJSONObject(j);
                    }
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no post of " + event);
    }

    @Test
    public void loggedEventsArePostedToTheEventsAddressAndLeaveTheDatabase() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("rateSelectDialog", "5");
        AnalyticsTracker.logEvent("action_rateus_dialog_click_item", params);
        AdReporter.reportAdLoadAfter(19, "ResourceListFragment", false);

        JSONObject post = awaitPosted(SERVER, "action_rateus_dialog_click_item");
        assertEquals("box-tracker", post.getString("tracker_id"));
        assertEquals("5", post.getJSONObject("params").getString("rateSelectDialog"));
        post = awaitPosted(SERVER, "action_after_ad_load_biz");
        assertEquals("empty", post.getJSONObject("params").getString("param_has_ad"));
        assertEquals("19", post.getJSONObject("params").getString("param_ad_page_id"));
        for (int i = 0; i < 200 && !AnalyticsTest.stored("action_after_ad_load_biz").isEmpty(); i++) {
            Thread.sleep(25);
        }
        assertTrue(AnalyticsTest.stored("action_rateus_dialog_click_item").isEmpty());
        assertTrue(AnalyticsTest.stored("action_after_ad_load_biz").isEmpty());
    }
}
