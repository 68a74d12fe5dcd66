package com.dalrira.news.sdk.report.util;

import android.content.Context;

import java.util.UUID;

import org.json.JSONObject;

public class UploadUrlProvider {
    private static final String SESSION = UUID.randomUUID().toString();
    private static final long SESSION_START = System.currentTimeMillis();

    /**
     * Where event packages are uploaded.
     */
    public static String getUrl(Context context) {
        return ReportSettings.logUrl;
    }

    /**
     * The record of this process's session so far: its id, start and the time of this call.
     */
    public static JSONObject getCurrentTerminate(Context context) {
        try {
            JSONObject terminate = new JSONObject();
            terminate.put("session", SESSION);
            terminate.put("start", SESSION_START);
            terminate.put("end", System.currentTimeMillis());
            return terminate;
        } catch (Exception e) {
            return null;
        }
    }
}
