package com.facebook.ads;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Audience Network SDK's settings, and the stand-in's switch: no network is
 * reached; a native ad load fills with a test ad or fails as {@link #fill} is set.
 */
public class AdSettings {
    /**
     * True, loads fill; false, they fail with error 1001 ("No fill").
     */
    public static boolean fill = true;

    static final Set<String> testDevices = new HashSet<>();

    public static void addTestDevice(String deviceIdHash) {
        testDevices.add(deviceIdHash);
    }
}
