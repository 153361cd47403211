package com.ixtatec.assistant;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.FacebookSdk;

import java.util.UUID;

/**
 * SessionTracker's app session: its start, the last time an activity was seen, how often the user
 * came back within the session timeout, and an id. save() keeps it in the default shared
 * preferences of the Facebook SDK's application context, so that the next run can still report
 * its end.
 */
public class ActivitySession {
    private static final String KEY_START = "activity_session_start";
    private static final String KEY_LAST_SEEN = "activity_session_last_seen";
    private static final String KEY_INTERRUPTIONS = "activity_session_interruptions";
    private static final String KEY_ID = "activity_session_id";

    private final long startTime;
    private Long lastSeen;
    private int interruptions;
    private UUID sessionId;
    private ComponentInfo component;

    public ActivitySession(long startTime, Long lastSeen) {
        this.startTime = startTime;
        this.lastSeen = lastSeen;
        this.sessionId = UUID.randomUUID();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
    }

    /**
     * The saved session, or null when none is saved.
     */
    public static ActivitySession load() {
        SharedPreferences prefs = prefs();
        if (!prefs.contains(KEY_START)) {
            return null;
        }
        ActivitySession session = new ActivitySession(prefs.getLong(KEY_START, 0),
                prefs.contains(KEY_LAST_SEEN) ? prefs.getLong(KEY_LAST_SEEN, 0) : null);
        session.interruptions = prefs.getInt(KEY_INTERRUPTIONS, 0);
        session.sessionId = UUID.fromString(prefs.getString(KEY_ID, session.sessionId.toString()));
        return session;
    }

    public void save() {
        SharedPreferences.Editor editor = prefs().edit()
                .putLong(KEY_START, startTime)
                .putInt(KEY_INTERRUPTIONS, interruptions)
                .putString(KEY_ID, sessionId.toString());
        if (lastSeen != null) {
            editor.putLong(KEY_LAST_SEEN, lastSeen);
        } else {
            editor.remove(KEY_LAST_SEEN);
        }
        editor.apply();
    }

    public static void clear() {
        prefs().edit().remove(KEY_START).remove(KEY_LAST_SEEN).remove(KEY_INTERRUPTIONS)
                .remove(KEY_ID).apply();
    }

    /**
     * Counts one interruption: the user came back after more than a second away, within the
     * session timeout.
     */
    public void touch() {
        interruptions++;
    }

    public long getStartTime() {
        return startTime;
    }

    public Long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public int getInterruptions() {
        return interruptions;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public ComponentInfo getComponent() {
        return component;
    }

    public void setComponent(ComponentInfo component) {
        this.component = component;
    }
}
