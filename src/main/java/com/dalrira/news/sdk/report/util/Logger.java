package com.dalrira.news.sdk.report.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dalrira.news.sdk.report.StatConfig;
import com.dalrira.news.sdk.report.network.NetworkReporter;
import com.dalrira.news.utils.NetworkUtils;

import java.net.URLEncoder;

/**
 * Logging, encoding and upload control of the stats SDK.
 */
public class Logger {
    private static final String TAG = "QHStatAgent";
    private static final Object UPLOAD_TOKEN = new Object();
    private static Handler uploadHandler;

    public static void debug(String tag, String msg) {
        if (StatConfig.isDebugMode()) {
            Log.d(tag, msg);
        }
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    /**
     * True when bit number {@code bit} of flags is set.
     */
    public static boolean hasFlag(int flags, int bit) {
        return ((flags >> bit) & 1) != 0;
    }

    public static String getStackTrace(Throwable e) {
        return Log.getStackTraceString(e);
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("news_stat", Context.MODE_PRIVATE);
    }

    /**
     * The app key set in StatConfig, else the package name.
     */
    public static String getAppKey(Context context) {
        String key = StatConfig.getAppKey();
        return key != null ? key : context.getPackageName();
    }

    /**
     * Sends the stored event packages, at once on this thread when realtime, else queued on the
     * upload thread. Offline mode and a missing network send nothing; the packages stay stored.
     */
    public static void upload(final Context context, boolean realtime) {
        if (StatConfig.isOfflineMode() || !canUpload(context)) {
            debug(TAG, "upload skipped");
            return;
        }
        if (realtime) {
            NetworkReporter.flushPending();
            return;
        }
        synchronized (Logger.class) {
            if (uploadHandler == null) {
                HandlerThread thread = new HandlerThread("QHStatAgent_Upload");
                thread.start();
                uploadHandler = new Handler(thread.getLooper());
            }
            uploadHandler.removeCallbacksAndMessages(UPLOAD_TOKEN);
            uploadHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    NetworkReporter.flushPending();
                }
            }, UPLOAD_TOKEN, android.os.SystemClock.uptimeMillis());
        }
    }

    /**
     * Drops a queued upload that has not started yet.
     */
    public static void cancelUpload(Context context) {
        synchronized (Logger.class) {
            if (uploadHandler != null) {
                uploadHandler.removeCallbacksAndMessages(UPLOAD_TOKEN);
            }
        }
    }

    public static boolean canUpload(Context context) {
        return NetworkUtils.isNetworkConnected(context);
    }

    /**
     * The report policy set by StatAgent.setReportPolicy: 1 uploads, 0 (the default) waits.
     */
    public static long getReportPolicy(Context context) {
        return context.getSharedPreferences("QH_SDK_ReportPolicy", Context.MODE_PRIVATE)
                .getLong("local_report_policy", 0);
    }

    /**
     * The upload form's content: the JSON text, URL-encoded.
     */
    public static String encodeContent(String json) throws Exception {
        return URLEncoder.encode(json, "UTF-8");
    }

    /**
     * A stored package back to its JSON text.
     */
    public static String decodeData(byte[] data) throws Exception {
        return new String(data, "UTF-8");
    }

    public static String dumpBytes(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
