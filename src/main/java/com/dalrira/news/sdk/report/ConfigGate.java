/*
 * Forwards configuration calls to StatConfig only while DeviceInfo reports the SDK as enabled, and
 * holds the switches and counter that EventFacade uses to number events. When the SDK is disabled,
 * the setters do nothing and applyServerConfig returns false.
 */
package com.dalrira.news.sdk.report;

import android.content.Context;
import android.preference.PreferenceManager;

public class ConfigGate {
    /**
     * When true, DeviceInfo treats the SDK as enabled whatever the system property says.
     */
    static boolean forceDefaultMode = false;
    static boolean seqEnabled = false;
    static int seqCounter = -1;

    /**
     * Returns the current counter and then increments it; the new value is written to preferences
     * when it leaves remainder 1 mod 100, e.g. the call returning 100 leaves 101 and persists 101,
     * while the first call returns -1 and leaves 0.
     */
    static int nextSequence(Context context) {
        int i = seqCounter++;
        if (seqCounter % 100 == 1) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("seq_2c890b26_616e", seqCounter).commit();
        }
        return i;
    }

    public static void setLongSetting(Context context, long v) {
        if (!DeviceInfo.isSdkDisabled()) {
            StatConfig.setLongSetting(context, v);
        }
    }

    public static void logMessage(Context context, String msg) {
        if (!DeviceInfo.isSdkDisabled()) {
            StatConfig.logMessage(context, msg);
        }
    }

    public static void setOfflineMode(boolean isOffline) {
        if (!DeviceInfo.isSdkDisabled()) {
            StatConfig.setOfflineMode(isOffline);
        }
    }

    public static boolean applyServerConfig(ServerConfig serverConfig) {
        if (DeviceInfo.isSdkDisabled()) {
            return false;
        } else {
            return StatConfig.applyServerConfig(serverConfig);
        }
    }
    public static void setCrashReportEnabled(Context ctx, boolean enabled) {
        if (!DeviceInfo.isSdkDisabled()) {
            StatConfig.setCrashReportEnabled(ctx, enabled);
        }
    }

}
