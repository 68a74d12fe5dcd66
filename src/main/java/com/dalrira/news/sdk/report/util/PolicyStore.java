/*
 * Writes single values into a named SharedPreferences file, choosing the typed setter from the
 * value's runtime class.
 */
package com.dalrira.news.sdk.report.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PolicyStore {

    /**
     * Stores a Long, Integer, Boolean or (any other value as) String in the named preferences.
     */
    public static void put(String prefName, Context context, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Any other type, null included, is stored as text, so null becomes "null" and a
            // Double 1.5 becomes "1.5".
            editor.putString(key, String.valueOf(value));
        }
        // apply returns at once and writes to disk in the background.
        editor.apply();
    }

    public static void save(Context context, String key, String value) {
        // Here the value is always a string, in the news_stat_policy file.
        put("news_stat_policy", context, key, value);
    }
}
