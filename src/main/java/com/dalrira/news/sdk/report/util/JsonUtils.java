/*
 * Small JSONObject helpers that create missing containers on demand or log put errors instead of
 * throwing.
 */
package com.dalrira.news.sdk.report.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {

    public static void putSafely(JSONObject object, String key, Object value) {
        try {
            // putOpt skips a null key or value. Errors such as a NaN number are logged, not
            // thrown.
            object.putOpt(key, value);
        } catch (Exception e) {
            Logger.error("QHStatAgent", "", e);
        }
    }

    public static JSONArray getOrCreateArray(JSONObject object, String key) throws Exception {
        JSONArray array = object.optJSONArray(key);
        if (array == null) {
            array = new JSONArray();
            object.put(key, array);
        }
        return array;
    }

    public static void putNested(JSONObject object, String outer, String key, Object value) throws Exception {
        // optJSONObject gives null for a value that is absent or not an object, so a non-object
        // value under outer is replaced.
        JSONObject inner = object.optJSONObject(outer);
        if (inner == null) {
            inner = new JSONObject();
            object.put(outer, inner);
        }
        inner.putOpt(key, value);
    }

    public static String optString(JSONObject object, String key, String def) {
        // Checking has first returns def for an absent key. A present value is converted to text,
        // e.g. the number 5 gives "5".
        return object.has(key) ? object.optString(key, def) : def;
    }
}
