package com.fighter.loader;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Reaper ad SDK's requester (not the real SDK): requestAd answers on the main
 * thread, with no network, with one onSuccess per ad asked for, each made from the position id
 * and its number; an empty position id gets onFailed.
 */
public class AdRequester {
    private final String posId;
    private final AdRequestCallback callback;
    private int loaded;

    AdRequester(String posId, AdRequestCallback callback) {
        this.posId = posId;
        this.callback = callback;
    }

    public interface AdRequestCallback {
        void onSuccess(AdInfo adInfo);

        void onFailed(String errMsg);
    }

    public void requestAd(final int count) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (posId == null || posId.isEmpty()) {
                    callback.onFailed("no position id");
                    return;
                }
                for (int i = 0; i < count; i++) {
                    callback.onSuccess(new AdInfo(posId, ++loaded));
                }
            }
        });
    }
}
