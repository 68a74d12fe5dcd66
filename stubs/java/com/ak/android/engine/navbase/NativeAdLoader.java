package com.ak.android.engine.navbase;

import android.os.Handler;
import android.os.Looper;

import com.ak.android.engine.nav.NativeAd;
import com.ak.android.engine.nav.NativeAdLoaderListener;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for the AK SDK's native ad loader (not the real SDK): a load answers on the main
 * thread with as many ads as asked for (one for loadAds()), each made from the slot id, the
 * channel and its number; no network.
 */
public class NativeAdLoader {
    private final String mid;
    private final String channel;
    private final NativeAdLoaderListener listener;
    private int loaded;

    public NativeAdLoader(String mid, String channel, NativeAdLoaderListener listener) {
        this.mid = mid;
        this.channel = channel;
        this.listener = listener;
    }

    public void loadAds() {
        loadAds(1);
    }

    public void loadAds(final int count) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ArrayList<NativeAd> ads = new ArrayList<>();
                try {
                    for (int i = 0; i < count; i++) {
                        int n = ++loaded;
                        ads.add(new NativeAd(new JSONObject()
                                .put("title", "AK ad " + n + " of slot " + mid)
                                .put("desc", "Channel " + channel)
                                .put("contentimg", "http://img.news.example/image/ak_" + mid + "_" + n + ".png")));
                    }
                } catch (Exception e) {
                    listener.onAdLoadFailed(-1, e.toString());
                    return;
                }
                listener.onAdLoadSuccess(ads);
            }
        });
    }
}
