package com.holaverse.ad;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the Holaverse ad SDK's view holder (not the real SDK): the views an ad is bound
 * into.
 */
public class AdViewHolder {
    public final View root;
    public final TextView title;
    public final TextView body;
    public final ImageView cover;
    public final ImageView icon;
    public final ImageView tips;
    public final Button action;
    public final LinearLayout choices;

    public AdViewHolder(View root, TextView title, TextView body, ImageView cover, ImageView icon,
                        ImageView tips, Button action, LinearLayout choices) {
        this.root = root;
        this.title = title;
        this.body = body;
        this.cover = cover;
        this.icon = icon;
        this.tips = tips;
        this.action = action;
        this.choices = choices;
    }
}
