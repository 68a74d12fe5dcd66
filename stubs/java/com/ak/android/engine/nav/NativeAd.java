package com.ak.android.engine.nav;

import android.app.Activity;
import android.view.View;

import org.json.JSONObject;

/**
 * Stand-in for one AK SDK native ad (not the real SDK): its content, and click and show
 * callbacks that only count.
 */
public class NativeAd {
    private final JSONObject content;
    public int clicks;
    public int shows;

    public NativeAd(JSONObject content) {
        this.content = content;
    }

    public JSONObject getContent() {
        return content;
    }

    public void onAdClick(Activity activity, View view) {
        clicks++;
    }

    public void onAdShowed(View view) {
        shows++;
    }
}
