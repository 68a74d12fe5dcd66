package com.dalrira.news.configcenter.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalrira.news.utils.DeviceUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigCenterHelper {

    /**
     * The mobile country code of the network; null when it is not known.
     */
    public static String getMcc(Context context) {
        String mcc = DeviceUtils.getMcc(context);
        return TextUtils.isEmpty(mcc) ? null : mcc;
    }

    /**
     * Stores the array of JSON objects as a Bundle[] under key, one bundle per object.
     */
    public static void putJsonArray(Bundle bundle, String key, JSONArray array) {
        Bundle[] rows = new Bundle[array.length()];
        for (int i = 0; i < rows.length; i++) {
            JSONObject object = array.optJSONObject(i);
            rows[i] = object == null ? new Bundle() : toBundle(object);
        }
        bundle.putParcelableArray(key, rows);
    }

    /**
     * Values keep their JSON types: booleans, ints, longs, doubles and strings as such, an array as
     * a String[] of its items, an object as a nested bundle. Nulls are left out.
     */
    private static Bundle toBundle(JSONObject object) {
        Bundle bundle = new Bundle();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            Object value = object.opt(name);
            if (value instanceof Boolean) {
                bundle.putBoolean(name, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(name, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(name, (Long) value);
            } else if (value instanceof Number) {
                bundle.putDouble(name, ((Number) value).doubleValue());
            } else if (value instanceof String) {
                bundle.putString(name, (String) value);
            } else if (value instanceof JSONArray) {
                JSONArray items = (JSONArray) value;
                String[] strings = new String[items.length()];
                for (int i = 0; i < strings.length; i++) {
                    strings[i] = items.optString(i);
                }
                bundle.putStringArray(name, strings);
            } else if (value instanceof JSONObject) {
                bundle.putBundle(name, toBundle((JSONObject) value));
            }
        }
        return bundle;
    }
}
