package com.ak.android.shell;

import android.content.Context;

import com.ak.android.engine.nav.NativeAdLoaderListener;
import com.ak.android.engine.navbase.NativeAdLoader;

/**
 * Stand-in for the AK ad SDK entry point (not the real SDK): it keeps the channel and hands out
 * loaders that make ads locally, with no network. See NativeAdLoader.
 */
public class AKAD {
    static String channel;

    public static void setChannel(Context context, String channel) {
        AKAD.channel = channel;
    }

    public static void initSdk(Context context, boolean debug, boolean log) {
    }

    public static NativeAdLoader getNativeAdLoader(Context context, String mid, NativeAdLoaderListener listener) {
        return new NativeAdLoader(mid, channel, listener);
    }
}
