package com.dalrira.powermaster.beans;

/**
 * The overheat card: an icon resource and its text.
 */
public class OverHeatMessage {
    private final int mIndexSrc;
    private final CharSequence mHeatInfo;

    public OverHeatMessage(int indexSrc, CharSequence heatInfo) {
        mIndexSrc = indexSrc;
        mHeatInfo = heatInfo;
    }

    public int getIndexSrc() {
        return mIndexSrc;
    }

    public CharSequence getHeatInfo() {
        return mHeatInfo;
    }
}
