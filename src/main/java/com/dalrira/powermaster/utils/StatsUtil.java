/*
 * Reports the app's stats events through e_2.a. Each method passes an event name, and most also
 * pass a small map of string values built by values(). Show and click events pass the name alone.
 */
package com.dalrira.powermaster.utils;

import android.content.Context;

import com.dalrira.powermaster.Constants;
import com.qihoo.sdk.report.e_2;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The app's stats events, handed to the stats agent.
 */
public class StatsUtil {

    public static void statsKeyguardSwitchEvent(Context context, int status) {
        e_2.a(context, Constants.KEYGUARD_SWITCH, values(Constants.SWITCH_STATUS, status));
    }

    /**
     * event is "requestAD" or "showAD"; result one of Constants.RESULT_*.
     */
    public static void statsAdvRequestEvent(Context context, String event, int result) {
        e_2.a(context, event, values(Constants.UPGRADE_RESULT, result));
    }

    /**
     * way 0 silent, 1 normal, 2 GP; status 1 success, 2 failure; code the failure reason.
     */
    public static void statsUpgradeEvent(Context context, int way, int status, int code) {
        // The map is a LinkedHashMap, so its keys stay in the order they were put: way, result,
        // reason. Way 1, status 2 and code 5 give the values "1", "2" and "5" in that order.
        HashMap<String, String> values = values(Constants.UPGRADE_WAY, way);
        values.put(Constants.UPGRADE_RESULT, String.valueOf(status));
        values.put(Constants.FAILED_REASON, String.valueOf(code));
        e_2.a(context, Constants.APP_UPGRADE, values);
    }

    public static void statsKeyguardShowEvent(Context context, int showStatus) {
        e_2.a(context, Constants.KEYGUARD_SHOW, values(Constants.SHOW_STATUS, showStatus));
    }

    public static void statsShowEvent(Context context, String event) {
        e_2.a(context, event);
    }

    public static void statsClickEvent(Context context, String event) {
        e_2.a(context, event);
    }

    /**
     * A tap on the resident temperature notification.
     */
    public static void statsResidentNotificationEvent(Context context, int openWay) {
        e_2.a(context, Constants.TEMPERATURE_NOTIFICATION_CLICK, values(Constants.OPEN_WAY, openWay));
    }

    private static HashMap<String, String> values(String key, int value) {
        // Typed as HashMap but built as a LinkedHashMap, so callers that add more keys keep
        // insertion order. Ints are stored as decimal strings.
        HashMap<String, String> values = new LinkedHashMap<String, String>();
        values.put(key, String.valueOf(value));
        return values;
    }
}
