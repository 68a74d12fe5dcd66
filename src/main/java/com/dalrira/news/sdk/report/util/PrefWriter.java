package com.dalrira.news.sdk.report.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONObject;

public class PrefWriter {

    public static void put(SharedPreferences prefs, String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * The upload header: app key "k", SDK version, channel and device tag, package, model, OS,
     * whether the package holds an exception, and the session count "sn".
     */
    public static JSONObject buildHeader(Context context, String appKey, boolean hasException) throws Exception {
        SharedPreferences prefs = Logger.getPreferences(context);
        JSONObject header = new JSONObject();
        header.put("k", appKey);
        header.put("v", ReportSettings.getSdkVersion());
        header.putOpt("ch", prefs.getString("ch", null));
        header.putOpt("tag", prefs.getString("tag", null));
        header.put("pkg", context.getPackageName());
        header.put("m", Build.MODEL);
        header.put("os", Build.VERSION.RELEASE);
        header.put("ex", hasException ? 1 : 0);
        header.put("sn", 0);
        return header;
    }
}
