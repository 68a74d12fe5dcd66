package com.dalrira.news.sdk.report;

/**
 * The stats servers: events and updates go to serverUrl, ak requests to akServerUrl. The third
 * server is not used by this SDK.
 */
public class ServerConfig {
    public String serverUrl;
    public String akServerUrl;

    public ServerConfig(String serverUrl, String akServerUrl, String unusedServerUrl) {
        this.serverUrl = serverUrl;
        this.akServerUrl = akServerUrl;
    }
}
