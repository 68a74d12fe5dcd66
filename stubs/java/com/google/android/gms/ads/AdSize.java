package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads ad size (not the real SDK): width and height in dp;
 * FULL_WIDTH takes the parent's width.
 */
public class AdSize {
    public static final int FULL_WIDTH = -1;

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
