package com.holaverse.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Holaverse ad SDK's manager (not the real SDK): a request loads one ad for its
 * ad space and answers on the main thread, with no network; bindViewHolder puts that ad's text,
 * made from the space id and its load number, and a plain cover colour into the holder. A space
 * id of 0 or less has no ads and gets onError.
 */
public class AdManager {
    private static final AdManager instance = new AdManager();

    private final Map<Integer, Integer> loaded = new HashMap<>();
    private int loads;

    public static AdManager getInstance() {
        return instance;
    }

    public interface OnAdLoadListener {
        void onAdLoaded(int adId);

        void onError();
    }

    public synchronized void clear(Context context, int adSpace) {
        loaded.remove(adSpace);
    }

    public void request(Context context, final int adSpace, final OnAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adSpace <= 0) {
                    listener.onError();
                    return;
                }
                synchronized (AdManager.this) {
                    loaded.put(adSpace, ++loads);
                }
                listener.onAdLoaded(adSpace);
            }
        });
    }

    public synchronized void bindViewHolder(Context context, int adSpace, AdViewHolder holder) {
        Integer n = loaded.get(adSpace);
        if (n == null) {
            return;
        }
        holder.title.setText("Hola ad " + n + " of space " + adSpace);
        holder.body.setText("A plain stand-in ad");
        holder.action.setText("Open");
        holder.cover.setBackgroundColor(Color.rgb(0x80, 0xC0, 0xFF));
    }
}
