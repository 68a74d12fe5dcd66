package com.dalrira.news.configcenter;

import android.os.Bundle;

/**
 * One config-centre request: the app id and version it is made for, and per api key the filter
 * bundle sent with it. NewsConfigManager dispatches a request again only to refresh an expired
 * config, so every request syncs with the server.
 */
public class RequestInfo {
    private String appId;
    private String version;
    private final Bundle configBundle = new Bundle();

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Both callers enable their request and nothing reads the flag, so it is not kept.
     */
    public void setEnabled(boolean enabled) {
    }

    public boolean isForceSync() {
        return true;
    }

    /**
     * Adds the api key with its filter; the filter's string values go out as request parameters.
     */
    public void addRequest(String apiKey, Bundle filter) {
        putConfig(apiKey, filter);
    }

    public void putConfig(String apiKey, Bundle filter) {
        configBundle.putBundle(apiKey, filter);
    }

    /**
     * Api key to filter bundle.
     */
    public Bundle getConfigBundle() {
        return configBundle;
    }
}
