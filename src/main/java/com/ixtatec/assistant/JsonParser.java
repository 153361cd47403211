/*
 * Converts a JSON string into an instance of the given class using one shared Gson instance, and
 * returns null when Gson reports a parse error.
 */
package com.ixtatec.assistant;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class JsonParser {
    private static Gson gson = null;

    static {
        if (gson == null) {
            gson = new Gson();
        }
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        T data = null;
        try {
            if (gson != null) {
                data = gson.fromJson(json, classOfT);
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        return data;
    }
}
