package com.dalrira.powermaster.beans;

/**
 * One ad request: the ad slot (mid); the count of ads asked for is not used.
 */
public class RequestInfo {
    private final String mMid;

    public RequestInfo(String mid, int count) {
        mMid = mid;
    }

    public String getMid() {
        return mMid;
    }
}
