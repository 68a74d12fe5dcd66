/*
 * Builds the JSON object that is stored for one event, stamped with the current time in
 * milliseconds.
 */
package com.dalrira.news.sdk.report.util;

import android.content.Context;

import org.json.JSONObject;

public class EventPayloadBuilder {

    /**
     * One stored event: its id, its attributes and when it happened.
     */
    public static JSONObject build(String eventId, Context context, String attr) {
        JSONObject event = new JSONObject();
        try {
            event.put("id", eventId);
            // putOpt leaves attr out when it is null. Any failure is logged, and the partly filled
            // object is still returned.
            event.putOpt("attr", attr);
            event.put("time", System.currentTimeMillis());
        } catch (Exception e) {
            Logger.error("QHStatAgent", "", e);
        }
        return event;
    }
}
