package com.ixtatec.assistant;

import org.json.JSONObject;

/**
 * Device details of the sandbox (AdRequest2's psDevInfo). The app sends none, so it has no fields.
 */
public class DeviceInfo {

    public JSONObject toJson() {
        return new JSONObject();
    }
}
