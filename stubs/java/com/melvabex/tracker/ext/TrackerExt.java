package com.melvabex.tracker.ext;

/**
 * Stand-in for the maker's tracker library (com.melvabex.tracker.ext), which can't be had: the
 * factory of its client. See {@link TrackerClientExt}.
 */
public class TrackerExt {
    public static TrackerClientExt newTrackerClientExt() {
        return new TrackerClientExt();
    }
}
