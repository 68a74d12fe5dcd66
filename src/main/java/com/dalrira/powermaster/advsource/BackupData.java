package com.dalrira.powermaster.advsource;

import com.dalrira.powermaster.beans.ListDataItem;
import com.dalrira.powermaster.beans.OverHeatMessage;

import java.util.ArrayList;

/**
 * One card of the lock screen list. The app makes only the Hola ad card (2014); the power usage
 * (2012), clean (2013) and overheat (2015) cards that RecyclerAdapter can show carry no content.
 */
public class BackupData {
    private final int mViewType;
    private boolean mAdded;
    private int mAdId;
    private long mExpireTime;

    public BackupData(int viewType) {
        mViewType = viewType;
    }

    public int getViewType() {
        return mViewType;
    }

    public boolean isAdded() {
        return mAdded;
    }

    public void setAdded(boolean added) {
        mAdded = added;
    }

    public ArrayList<ListDataItem> getListData() {
        return null;
    }

    public String getMemoInfo() {
        return null;
    }

    public OverHeatMessage getHeatMessage() {
        return null;
    }

    /**
     * The ad: the id the ad SDK gave it, and until when it may be shown.
     */
    public void setAd(int adId, long expireTime) {
        mAdId = adId;
        mExpireTime = expireTime;
    }

    public int getAdId() {
        return mAdId;
    }

    public long getExpireTime() {
        return mExpireTime;
    }
}
