package com.fighter.loader;

import android.app.Activity;
import android.view.View;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for one Reaper ad (not the real SDK): every second ad has three images (content type
 * 5), the others one (type 1); it expires after 30 minutes. Clicks and shows do nothing.
 */
public class AdInfo {
    private final String title;
    private final int contentType;
    private final String imgUrl;
    private final Map<String, Object> extras = new HashMap<>();

    AdInfo(String posId, int n) {
        title = "Reaper ad " + n + " of position " + posId;
        contentType = n % 2 == 0 ? 5 : 1;
        String image = "http://img.news.example/image/reaper_" + posId + "_" + n;
        imgUrl = image + ".png";
        extras.put("btnText", "Open");
        extras.put("adName", "reaper");
        extras.put("expire_time", 1800);
        extras.put("imgUrls", Arrays.asList(image + "_1.png", image + "_2.png", image + "_3.png"));
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return "A plain stand-in ad";
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public int getContentType() {
        return contentType;
    }

    public Object getExtra(String key) {
        return extras.get(key);
    }

    public void onAdClicked(Activity activity, View view, int downX, int downY, int upX, int upY) {
    }

    public void onAdShow(View view) {
    }
}
