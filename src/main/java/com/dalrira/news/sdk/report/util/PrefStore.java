package com.dalrira.news.sdk.report.util;

import android.content.Context;

/**
 * Dates of the stats SDK's first start and last successful upload.
 */
public class PrefStore {

    public enum PrefKey {
        StartDate,
        LastSendDate
    }

    public static boolean hasValue(Context context, String key) {
        return Logger.getPreferences(context).contains(key);
    }

    public static void saveTime(Context context, String key) {
        Logger.getPreferences(context).edit().putLong(key, System.currentTimeMillis()).apply();
    }
}
