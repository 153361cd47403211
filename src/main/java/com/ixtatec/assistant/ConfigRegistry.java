package com.ixtatec.assistant;

import com.facebook.rebound.SpringConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps each registered SpringConfig to its display name; the config itself is the key, so it
 * identifies an entry.
 */
public class ConfigRegistry {

    /**
     * Built eagerly, with the default config already registered under "default config".
     */
    private static final ConfigRegistry DEFAULT_INSTANCE = new ConfigRegistry(true);

    private final Map<SpringConfig, String> configs;

    /**
     * Other instances can start empty when useDefaults is false.
     */
    ConfigRegistry(boolean useDefaults) {
        super();
        configs = new HashMap<>();
        if (useDefaults) {
            register(SpringConfig.defaultConfig, "default config");
        }
    }

    public static ConfigRegistry getDefault() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Add the given {@link SpringConfig} to this registry and associate the {@code configName} with
     * it.
     *
     * @param springConfig the config to register
     * @param configName a human-readable name associated with {@code springConfig}. This
     * parameter cannot be {@code null}.
     * @return {@code true} if the {@code springConfig} was successfully added, and {@code false}
     *         otherwise (e.g., this {@code ConfigRegistry} already contains {@code springConfig}).
     * @throws IllegalArgumentException if either {@code springConfig} or {@code configName} are
     *         {@code null}.
     */
    public boolean register(SpringConfig springConfig, String configName) {
        if (springConfig == null) {
            throw new IllegalArgumentException("springConfig is required");
        }
        if (configName == null) {
            throw new IllegalArgumentException("configName is required");
        }
        // A duplicate returns false and keeps the first name, because put alone would overwrite
        // it.
        if (configs.containsKey(springConfig)) {
            return false;
        }
        configs.put(springConfig, configName);
        return true;
    }

    /**
     * Return the {@link SpringConfig} instances that have been registered with this {@code
     * ConfigRegistry}.
     *
     * @return an unmodifiable view of the registered {@code SpringConfig}s
     */
    public Map<SpringConfig, String> getConfigs() {
        // Callers see later registrations through this view but cannot change the map.
        return Collections.unmodifiableMap(configs);
    }
}
