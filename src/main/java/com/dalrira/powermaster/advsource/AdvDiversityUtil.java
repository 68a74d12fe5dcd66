/*
 * Helpers for the ad card of the lock-screen list: they check whether a BackupData ad is still
 * fresh, bind a Hola ad into a RecyclerViewHolder through the ad SDK, and record a shown ad.
 */
package com.dalrira.powermaster.advsource;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.recyclerview.RecyclerViewHolder;
import com.dalrira.powermaster.utils.StatsUtil;
import com.dalrira.powermaster.utils.Utils;
import com.holaverse.ad.AdManager;
import com.holaverse.ad.AdViewHolder;

/**
 * Puts an ad card's content into its holder and reports its showing.
 */
public class AdvDiversityUtil {

    /**
     * True for no ad, and for an ad past its time.
     */
    public static boolean isAdvExpired(BackupData data) {
        // The current time must be strictly past the expiry, so at exactly the expiry time the ad
        // is still valid. A failed load in AdvBusinessDelegate stores an expiry of 0, so it always
        // counts as expired.
        return data == null || System.currentTimeMillis() > data.getExpireTime();
    }

    public static void initAdv(Activity activity, RecyclerViewHolder holder, BackupData data) {
        // Only Hola ad cards are filled; any other view type leaves the holder untouched.
        if (data.getViewType() == Constants.HOLA_AD_TYPE) {
            if (holder.holaAdContainer == null) {
                return;
            }
            // Clears what a reused holder showed before, so ads do not pile up in the container.
            holder.holaAdContainer.removeAllViews();
            View adView = LayoutInflater.from(activity).inflate(R.layout.qk_news_sdk_view_ad_hola_content,
                    holder.holaAdContainer, false);
            holder.holaAdContainer.addView(adView);
            AdViewHolder adHolder = new AdViewHolder(adView,
                    (TextView) adView.findViewById(R.id.title),
                    (TextView) adView.findViewById(R.id.text),
                    (ImageView) adView.findViewById(R.id.cover),
                    (ImageView) adView.findViewById(R.id.icon),
                    (ImageView) adView.findViewById(R.id.tips),
                    (Button) adView.findViewById(R.id.action_btn),
                    (LinearLayout) adView.findViewById(R.id.ad_choices_container));
            AdManager.getInstance().bindViewHolder(activity, data.getAdId(), adHolder);
        }
    }

    public static void reportAdvEvent(Activity activity, RecyclerViewHolder holder, BackupData data) {
        StatsUtil.statsAdvRequestEvent(activity, Constants.SHOW_AD, Constants.RESULT_HAS_AD);
        // Clears the ad id that was stored when the ad loaded, so it is not reported again as
        // loaded but never shown.
        Utils.setAdvId(activity, "");
    }
}
