package com.ak.android.engine.nav;

import java.util.ArrayList;

/**
 * Stand-in for the AK SDK's load callback (not the real SDK).
 */
public interface NativeAdLoaderListener {
    void onAdLoadSuccess(ArrayList<NativeAd> ads);

    void onAdLoadFailed(int code, String msg);
}
