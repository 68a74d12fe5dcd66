package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads ad size (not the real SDK): its height in dp; the
 * width is always the parent's, as FULL_WIDTH asks.
 */
public class AdSize {
    public static final int FULL_WIDTH = -1;

    private final int height;

    public AdSize(int width, int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
