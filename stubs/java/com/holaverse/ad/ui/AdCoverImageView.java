package com.holaverse.ad.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the Holaverse ad SDK's cover image view (not the real SDK): a plain ImageView.
 */
public class AdCoverImageView extends RoundCornerImageView {
    public AdCoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
