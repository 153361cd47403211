package com.melvabex.tracker.ext;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's tracker library (com.melvabex.tracker.ext), which can't be had: its
 * event client. Each logged event is kept in the SQLite database named by injectDbHelper (table
 * "events"), then posted on a background thread to the address given to injectUrl, one JSON object
 * per request: {"tracker_id", "event", "params", "time"}. An event is deleted once the address
 * answered 2xx; a failed post leaves it and the ones after it for the next event's post.
 */
public class TrackerClientExt {
    private static final String TAG = "TrackerClientExt";
    private static final int TIMEOUT_MILLIS = 10000;

    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private Context context;
    private String trackerId;
    private volatile String url;
    private volatile SQLiteOpenHelper db;

    public void initialize(Context context, String trackerId) {
        this.context = context.getApplicationContext();
        this.trackerId = trackerId;
    }

    public void injectUrl(String url) {
        this.url = url;
    }

    public void injectDbHelper(String name) {
        db = new SQLiteOpenHelper(context, name, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase database) {
                database.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " name TEXT NOT NULL, params TEXT NOT NULL, time INTEGER NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            }
        };
    }

    public void logEvent(String eventName, JSONObject params) {
        final SQLiteOpenHelper helper = db;
        if (helper == null) {
            Log.w(TAG, "no database injected, event dropped: " + eventName);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("name", eventName);
        values.put("params", params != null ? params.toString() : "{}");
        values.put("time", System.currentTimeMillis());
        helper.getWritableDatabase().insert("events", null, values);
        sender.execute(new Runnable() {
            @Override
            public void run() {
                sendPending(helper);
            }
        });
    }

    private void sendPending(SQLiteOpenHelper helper) {
        SQLiteDatabase database = helper.getWritableDatabase();
        Cursor cursor = database.query("events", new String[]{"_id", "name", "params", "time"},
                null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                JSONObject body = new JSONObject();
                body.put("tracker_id", trackerId);
                body.put("event", cursor.getString(1));
                body.put("params", new JSONObject(cursor.getString(2)));
                body.put("time", cursor.getLong(3));
                if (!post(body.toString())) {
                    return;
                }
                database.delete("events", "_id = ?", new String[]{String.valueOf(cursor.getLong(0))});
            }
        } catch (JSONException e) {
            Log.w(TAG, "bad stored event", e);
        } finally {
            cursor.close();
        }
    }

    private boolean post(String json) {
        String target = url;
        if (target == null) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            Log.w(TAG, "post to " + target + " failed: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
