package com.dalrira.adv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's Qiku ad module (not the real module), which FeedFactory probes by
 * name: loadAds answers on the main thread, with no network, with as many ads as asked for, each
 * made from the slot id and its number; an empty slot id fails. Clicks and shows do nothing.
 */
public class QikuAdv {
    private static int loaded;

    private final String title;
    private final String imageUrl;

    private QikuAdv(String mid, int n) {
        title = "Qiku ad " + n + " of slot " + mid;
        imageUrl = "http://img.news.example/image/qiku_" + mid + "_" + n + ".png";
    }

    public interface AdListener {
        void onAdLoaded(List<QikuAdv> ads);

        void onAdFailed(String msg);
    }

    public static void loadAds(Context context, final String mid, final int count, final AdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mid == null || mid.isEmpty()) {
                    listener.onAdFailed("no slot id");
                    return;
                }
                List<QikuAdv> ads = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    ads.add(new QikuAdv(mid, ++loaded));
                }
                listener.onAdLoaded(ads);
            }
        });
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return "A plain stand-in ad";
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void onClick(View view) {
    }

    public void onShow(View view) {
    }
}
