package com.ixtatec.assistant;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The box server's HTTP client. Paths are relative to {@link ApiEndpoints#getApiBaseUrl}, or to the
 * address in the system property {@value #BASE_URL_PROPERTY} where that is set (it points the app at
 * a server on this machine). Each request carries the stored login token, if any, in its "token"
 * header. Each call returns the response body, or null when the request fails.
 */
public class ApiClient {
    public static final String BASE_URL_PROPERTY = "box.api.url";
    private static final int TIMEOUT_MILLIS = 15000;

    public static String getBaseUrl() {
        String url = System.getProperty(BASE_URL_PROPERTY);
        return url != null && !url.isEmpty() ? url : ApiEndpoints.getApiBaseUrl(true);
    }

    /**
     * Posts the JSON body, or fetches the path when there is none.
     */
    public static String request(String path, String jsonBody) {
        return jsonBody == null ? send("GET", path, null) : send("POST", path, jsonBody);
    }

    public static String postJson(String path, String json) {
        return send("POST", path, json);
    }

    /**
     * Fetches the path, with the query string appended where one is given.
     */
    public static String get(String path, String query) {
        return send("GET", query == null ? path : path + (path.contains("?") ? "&" : "?") + query, null);
    }

    private static String send(String method, String path, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getBaseUrl() + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", "application/json");
            // The server knows the caller by the token it gave at login (BoxPrefs).
            String token = BoxPrefs.getToken();
            if (token != null) {
                connection.setRequestProperty("token", token);
            }
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                Logger.errorFormat("<ApiClient> %s %s -> %d", method, path, code);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) != -1; ) {
                    buffer.write(chunk, 0, n);
                }
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            Logger.errorFormat("<ApiClient> %s %s failed: %s", method, path, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
