package com.ixtatec.assistant;

public class TimeConstants {
    private static final int MINUTES_PER_HOUR = 60;

    /**
     * 60; SessionTracker also takes it as its default session timeout in seconds.
     */
    public static int getMinutesPerHour() {
        return MINUTES_PER_HOUR;
    }
}
