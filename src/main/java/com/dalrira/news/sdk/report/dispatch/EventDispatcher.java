package com.dalrira.news.sdk.report.dispatch;

import android.content.Context;
import android.os.Handler;

import com.dalrira.news.sdk.report.EventExtra;
import com.dalrira.news.sdk.report.StatAgent;
import com.dalrira.news.sdk.report.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EventDispatcher {

    /**
     * Turns the event into its attribute text (label, attributes as strings, accumulation, level
     * and channel, extra text) on the handler's thread and hands it to StatAgent.postEvent.
     * Attribute values may arrive as other types than String; each is sent as its string value.
     */
    public static void dispatch(Handler handler, final Context context, final String id, final String label,
                                final HashMap<String, String> map, final int acc, final StatAgent.UploadLevel level,
                                final StatAgent.ReportChannel channel, final String extraString, EventExtra extra) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject attr = new JSONObject();
                    attr.putOpt("label", label);
                    if (map != null) {
                        JSONObject kv = new JSONObject();
                        for (Map.Entry<?, ?> e : ((Map<?, ?>) map).entrySet()) {
                            kv.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                        }
                        attr.put("kv", kv);
                    }
                    attr.put("acc", acc);
                    attr.put("level", level.name());
                    attr.put("channel", channel.name());
                    attr.putOpt("extra", extraString);
                    StatAgent.postEvent(context, id, attr.toString());
                } catch (Exception e) {
                    Logger.error("QHStatAgent", "dispatch failed", e);
                }
            }
        });
    }
}
