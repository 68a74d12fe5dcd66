package com.dalrira.news.sdk.report.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the stats SDK: the upload endpoints, the settings bits (ConfigGate.setLongSetting)
 * and the per-app-key send counts, kept in preferences.
 */
public class ReportSettings {
    public static String logUrl = "http://stat.news.example/pstat/plog.php";
    public static String updateUrl = "http://stat.news.example/update/update.php";
    public static String akUrl = "http://stat.news.example/ak/";
    public static int sdkErrorCount = 0;

    private static SharedPreferences prefs;
    private static long settings;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("news_stat_settings", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored settings bits; run off the main thread.
     */
    public static void loadConfig(Context context) {
        settings = prefs(context).getLong("settings", settings);
    }

    public static void setLongSetting(Context context, long value) {
        settings = value;
        prefs(context).edit().putLong("settings", value).apply();
    }

    /**
     * The settings bits as flags for Logger.hasFlag: bit 0 sends the last server address, bit 2
     * reports the SDK's own errors.
     */
    public static int getFlags(Context context) {
        return (int) settings;
    }

    public static FeatureConfig getFeatureConfig(Context context) {
        return new FeatureConfig(settings);
    }

    /**
     * One digit per upload protocol; 1 is the HTTP form post.
     */
    public static String getNetworkConfig(Context context) {
        return "1";
    }

    public static String getSdkVersion() {
        return "2.3.7s_1.9";
    }

    /**
     * The number of the next send for the app key, from 1.
     */
    public static long getSendTimes(Context context, String appKey) {
        return prefs(context).getLong("send_times_" + appKey, 1);
    }

    public static void setSendTimes(Context context, long times, String appKey) {
        prefs(context).edit().putLong("send_times_" + appKey, times).apply();
    }

    private static SharedPreferences prefs(Context context) {
        if (prefs == null) {
            init(context.getApplicationContext());
        }
        return prefs;
    }

    public static class FeatureConfig {
        private final long bits;

        FeatureConfig(long bits) {
            this.bits = bits;
        }

        /**
         * Feature 12 adds the session record ("terminate") to each upload.
         */
        public boolean isEnabled(int feature) {
            return ((bits >> feature) & 1) != 0;
        }
    }
}
