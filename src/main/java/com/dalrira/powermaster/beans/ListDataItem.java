package com.dalrira.powermaster.beans;

/**
 * One row of the power usage card: an icon, a type name and the time it leaves.
 */
public class ListDataItem {
    private final int mIconId;
    private final int mTypeNameId;
    private final String mLeftTime;

    public ListDataItem(int iconId, int typeNameId, String leftTime) {
        mIconId = iconId;
        mTypeNameId = typeNameId;
        mLeftTime = leftTime;
    }

    public int getIconId() {
        return mIconId;
    }

    public int getTypeNameId() {
        return mTypeNameId;
    }

    public String getLeftTime() {
        return mLeftTime;
    }
}
