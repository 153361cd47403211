/*
 * Process-wide registry that maps a type id to an ad source provider and to a native event
 * listener, with both lookups synchronized on the shared instance.
 */
package com.melvabex.fusionads;

import com.ixtatec.assistant.AdSourceProvider;
import com.melvabex.fusionads.formats.NativeAdEventListener;

import java.util.HashMap;
import java.util.Map;

public class AdRegistry {
    public static final AdRegistry instance = new AdRegistry();
    private Map<Integer, AdSourceProvider> loaders = new HashMap<>();
    private Map<Integer, NativeAdEventListener> formats = new HashMap<>();

    public synchronized AdSourceProvider getLoader(int type) {
        // Returns null for a type that has no entry.
        return loaders.get(type);
    }

    public synchronized NativeAdEventListener getFormats(int type) {
        return formats.get(type);
    }
}
