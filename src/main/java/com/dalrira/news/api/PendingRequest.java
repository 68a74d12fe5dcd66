/*
 * Plain holder that pairs a JSON callback with its open HTTP connection and target URL, all in
 * public mutable fields.
 */
package com.dalrira.news.api;

import java.net.HttpURLConnection;

class PendingRequest {
    public JsonCallback callback;
    public HttpURLConnection connection;
    public String url;

    public PendingRequest(JsonCallback callback, HttpURLConnection connection, String url) {
        this.callback = callback;
        this.connection = connection;
        this.url = url;
    }
}
