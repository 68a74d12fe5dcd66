/*
 * Callback interface that receives one JSON object result from a request.
 */
package com.dalrira.news.api;

import org.json.JSONObject;

public interface JsonCallback {
    public void onResult(JSONObject result);
}
