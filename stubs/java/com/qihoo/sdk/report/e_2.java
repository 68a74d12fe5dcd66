package com.qihoo.sdk.report;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the outside stats agent (not the real SDK): it uploads nothing, it logs each event
 * and keeps it in memory, readable through events().
 */
public class e_2 {
    private static final String TAG = "StatsStandIn";
    private static final List<String> sEvents = new ArrayList<String>();
    private static boolean sLog;
    private static String sChannel;

    /** Channel name. */
    public static void b(Context context, String channel) {
        sChannel = channel;
    }

    /** Logging on or off. */
    public static void a(boolean log) {
        sLog = log;
    }

    /** Start of the agent. */
    public static void a(Context context) {
        if (sLog) {
            Log.d(TAG, "init, channel " + sChannel);
        }
    }

    /** One event. */
    public static void a(Context context, String eventId) {
        a(context, eventId, null);
    }

    /** One event with its values, kept as "id" or "id{key=value, ...}". */
    public static void a(Context context, String eventId, HashMap<String, String> values) {
        String event = values == null || values.isEmpty() ? eventId : eventId + values;
        synchronized (sEvents) {
            sEvents.add(event);
        }
        Log.d(TAG, "event " + event);
    }

    /** The events kept so far, oldest first. */
    public static List<String> events() {
        synchronized (sEvents) {
            return new ArrayList<String>(sEvents);
        }
    }
}
