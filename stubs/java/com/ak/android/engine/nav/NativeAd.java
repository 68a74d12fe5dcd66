package com.ak.android.engine.nav;

import android.app.Activity;
import android.view.View;

import org.json.JSONObject;

/**
 * Stand-in for one AK SDK native ad (not the real SDK): its content; click and show
 * callbacks do nothing.
 */
public class NativeAd {
    private final JSONObject content;

    public NativeAd(JSONObject content) {
        this.content = content;
    }

    public JSONObject getContent() {
        return content;
    }

    public void onAdClick(Activity activity, View view) {
    }

    public void onAdShowed(View view) {
    }
}
