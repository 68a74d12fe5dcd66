package com.dalrira.powermaster.chargetime;

/**
 * One charging sample: how many percent the level rose and how many milliseconds it took.
 */
public class StepItem {
    private final int mStep;
    private final long mTime;

    public StepItem(int step, long time) {
        mStep = step;
        mTime = time;
    }

    public int getStep() {
        return mStep;
    }

    public long getTime() {
        return mTime;
    }
}
