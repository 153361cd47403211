package com.ixtatec.assistant;

/**
 * Hook points in SessionTracker's activity callbacks.
 */
public class Hooks {
    /**
     * Runs at each activity create, resume and pause, before the session is updated. The app hooks
     * nothing there.
     */
    public static void onExit() {
    }
}
