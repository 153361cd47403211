/*
 * Picks the API base address. If a file named ggtest exists in external storage, both modes use
 * port 444; otherwise TLS uses 442 and non-TLS uses 443.
 */
package com.ixtatec.assistant;

import android.os.Environment;

import java.io.File;

public class ApiEndpoints {
    public static String getApiBaseUrl(boolean useTls) {
        if (useTls) {
            return new File(Environment.getExternalStorageDirectory(), "ggtest").exists() ?
                    "https://api.sdk.example:444" : "https://api.sdk.example:442";
        } else {
            return new File(Environment.getExternalStorageDirectory(), "ggtest").exists() ?
                    "https://api.sdk.example:444" : "https://api.sdk.example:443";
        }
    }
}
