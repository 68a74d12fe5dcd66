/*
 * Holds process-wide reporting settings in static fields with fixed defaults; ConfigGate writes
 * through its setters and the reporting code reads the getters. applyServerConfig rewrites the
 * three ReportSettings endpoints only when both base URLs pass validation.
 */
package com.dalrira.news.sdk.report;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalrira.news.sdk.report.util.Logger;
import com.dalrira.news.sdk.report.util.ReportSettings;

public class StatConfig {
    private static long uploadMode = 0;
    private static String channel = null;
    private static boolean realtimeUpload = false;
    private static boolean crashReportEnabled = false;
    private static boolean anrEnabled = false;
    private static String appKey = null;
    private static String userId = "";
    private static boolean offlineMode = false;
    private static boolean debugMode = false;
    private static boolean compressEnabled = false;
    /**
     * The default 4 means hasFlag(4) is true while hasFlag(2) and hasFlag(6) are false.
     */
    private static int flags = 4;
    private static String pendingTag = "";

    /**
     * 上传模式是否为 1
     *
     * @param context 应用上下文
     * @return 上传模式为 1 时返回 true，否则返回 false
     */
    public static boolean isUploadModeActive(Context context) {
        // The context is ignored; only the static mode value matters.
        return uploadMode == 1;
    }

    public static void logMessage(Context context, String msg) {
        Logger.log(msg);
    }

    public static void setLongSetting(Context context, long v) {
        ReportSettings.setLongSetting(context, v);
    }

    private static boolean sdkEnabled = true;

    public static boolean isSdkEnabled() {
        return sdkEnabled;
    }

    /**
     * True only when every bit of flag is also set in flags, so hasFlag(0) is always true.
     */
    public static boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    public static boolean isRealtimeUpload() {
        return realtimeUpload;
    }

    public static boolean isCrashReportEnabled(Context context) {
        return crashReportEnabled;
    }

    public static void setCrashReportEnabled(Context context, boolean enabled) {
        crashReportEnabled = enabled;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getChannel() {
        return channel;
    }

    public static boolean isAnrEnabled(Context context) {
        return anrEnabled;
    }

    public static String getUserId() {
        return userId;
    }

    public static boolean isOfflineMode() {
        return offlineMode;
    }

    public static void setOfflineMode(boolean isOffline) {
        offlineMode = isOffline;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static boolean applyServerConfig(ServerConfig serverConfig) {
        if (!TextUtils.isEmpty(serverConfig.serverUrl) && (serverConfig.serverUrl.startsWith("http://") || serverConfig.serverUrl.startsWith("https://")) &&
            !TextUtils.isEmpty(serverConfig.akServerUrl) && (serverConfig.akServerUrl.startsWith("http://") || serverConfig.akServerUrl.startsWith("https://")))  {
            // Fixed path suffixes are appended directly to the bases, so the log, update and key
            // endpoints all change together.
            ReportSettings.logUrl = serverConfig.serverUrl + "/pstat/plog.php";
            ReportSettings.updateUrl = serverConfig.serverUrl + "/update/update.php";
            ReportSettings.akUrl = serverConfig.akServerUrl + "/ak/";
            return true;
        } else {
            Log.w("QHStatAgent_Config", "\u670d\u52a1\u5668\u5730\u5740\u683c\u5f0f\u4e0d\u6b63\u786e");
            return false;
        }
    }

    public static boolean isCompressEnabled() {
        return compressEnabled;
    }
}
