package com.dalrira.news.sdk.report.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small named values of the stats SDK (the device tag, the last server address, the last failed
 * protocol and its error).
 */
public class TagStore {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("news_stat_tag", Context.MODE_PRIVATE);
    }

    public static void save(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static long getLong(Context context, String key, long def) {
        return prefs(context).getLong(key, def);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
