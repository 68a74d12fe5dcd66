package com.dalrira.powermaster.annimation;

import java.util.Random;

/**
 * The flakes of the cooling animation. Each flake runs along its own ray from the center (at
 * mSnowDegree), from mSnowCurPos to mSnowEndPos on the x axis before the rotation, mSnowSpeed
 * pixels per frame, drawn at mSnowScale.
 */
public class Snow {
    private static final int SNOW_NUM = 30;
    private static final int MIN_SPEED = 4;
    private static final int MAX_SPEED = 10;
    private static final float MIN_SCALE = 0.4f;

    public int mSnowNum = SNOW_NUM;
    public int[] mSnowCurPos = new int[SNOW_NUM];
    public int[] mSnowSpeed = new int[SNOW_NUM];
    public int[] mSnowEndPos = new int[SNOW_NUM];
    public float[] mSnowDegree = new float[SNOW_NUM];
    public float[] mSnowScale = new float[SNOW_NUM];

    private final Random mRandom = new Random();

    /**
     * Each flake gets a path of minLen to maxLen pixels from cx. Flakes start up to maxLen before
     * cx, so they leave the center one after another.
     */
    public void initData(int cx, int minLen, int maxLen) {
        for (int i = 0; i < mSnowNum; i++) {
            mSnowCurPos[i] = cx - mRandom.nextInt(maxLen + 1);
            mSnowEndPos[i] = cx + minLen + mRandom.nextInt(maxLen - minLen + 1);
            mSnowSpeed[i] = MIN_SPEED + mRandom.nextInt(MAX_SPEED - MIN_SPEED + 1);
            mSnowDegree[i] = mRandom.nextFloat() * 360f;
            mSnowScale[i] = MIN_SCALE + mRandom.nextFloat() * (1f - MIN_SCALE);
        }
    }
}
