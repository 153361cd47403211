/*
 * Receives each named event, with its string map, from AdEventLogger.logEvent.
 */
package com.ixtatec.assistant;

import java.util.Map;

public interface EventTracker {
    void track(String event, Map<String, String> param);
}
