package com.dalrira.news.sdk.report.network;

public class ProtocolFactory {

    /**
     * Type 1 is the HTTP form post; other types have no protocol.
     */
    public static NetworkProtocol create(int type) {
        return type == 1 ? new NetworkProtocol(type) : null;
    }
}
