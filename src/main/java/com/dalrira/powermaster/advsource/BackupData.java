package com.dalrira.powermaster.advsource;

import com.dalrira.powermaster.beans.ListDataItem;
import com.dalrira.powermaster.beans.OverHeatMessage;

import java.util.ArrayList;

/**
 * One card of the lock screen list: an ad (2011, 2014, 2016), the power usage list (2012), the
 * clean notice (2013) or the overheat notice (2015).
 */
public class BackupData {
    private final int mViewType;
    private boolean mAdded;
    private ArrayList<ListDataItem> mListData;
    private String mMemoInfo;
    private OverHeatMessage mHeatMessage;

    private String mMid;
    private int mAdId;
    private String mSource;
    private String mTitle;
    private String mDesc;
    private String mBtnText;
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
        return mListData;
    }

    public void setListData(ArrayList<ListDataItem> listData) {
        mListData = listData;
    }

    public String getMemoInfo() {
        return mMemoInfo;
    }

    public void setMemoInfo(String memoInfo) {
        mMemoInfo = memoInfo;
    }

    public OverHeatMessage getHeatMessage() {
        return mHeatMessage;
    }

    public void setHeatMessage(OverHeatMessage heatMessage) {
        mHeatMessage = heatMessage;
    }

    /**
     * The ad: its slot, the id the ad SDK gave it and where it came from.
     */
    public void setAd(String mid, int adId, String source, long expireTime) {
        mMid = mid;
        mAdId = adId;
        mSource = source;
        mExpireTime = expireTime;
    }

    public String getMid() {
        return mMid;
    }

    public int getAdId() {
        return mAdId;
    }

    public String getSource() {
        return mSource;
    }

    public long getExpireTime() {
        return mExpireTime;
    }

    public void setTexts(String title, String desc, String btnText) {
        mTitle = title;
        mDesc = desc;
        mBtnText = btnText;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDesc() {
        return mDesc;
    }

    public String getBtnText() {
        return mBtnText;
    }
}
