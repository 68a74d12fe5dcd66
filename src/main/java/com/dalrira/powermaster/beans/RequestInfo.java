package com.dalrira.powermaster.beans;

/**
 * One ad request: the ad slot (mid) and how many ads it asks for.
 */
public class RequestInfo {
    private final String mMid;
    private final int mCount;

    public RequestInfo(String mid, int count) {
        mMid = mid;
        mCount = count;
    }

    public String getMid() {
        return mMid;
    }

    public int getCount() {
        return mCount;
    }
}
