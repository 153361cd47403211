/*
 * A bare key/value pair with an optional name and an extra string, with getters and setters only;
 * AdConfigResponse keeps these in a map keyed by string.
 */
package com.ixtatec.assistant;

public class AdConfigEntry {

    /**
     * The key is stored here and may also serve as the map key in AdConfigResponse; nothing in
     * this class keeps the two in step.
     */
    private String configKey;
    private String configValue;

    private String configName;
    private String configExtra;

    public String getConfigKey() {
        return configKey;
    }

    public void setConfigKey(String configKey) {
        this.configKey = configKey;
    }

    public String getConfigValue() {
        return configValue;
    }

    public void setConfigValue(String configValue) {
        this.configValue = configValue;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getConfigExtra() {
        return configExtra;
    }

    public void setConfigExtra(String configExtra) {
        this.configExtra = configExtra;
    }
}
