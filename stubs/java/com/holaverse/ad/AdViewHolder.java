package com.holaverse.ad;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the Holaverse ad SDK's view holder (not the real SDK): the views an ad is bound
 * into; the stand-in binds only the title, body, action and cover.
 */
public class AdViewHolder {
    final TextView title;
    final TextView body;
    final ImageView cover;
    final Button action;

    public AdViewHolder(View root, TextView title, TextView body, ImageView cover, ImageView icon,
                        ImageView tips, Button action, LinearLayout choices) {
        this.title = title;
        this.body = body;
        this.cover = cover;
        this.action = action;
    }
}
