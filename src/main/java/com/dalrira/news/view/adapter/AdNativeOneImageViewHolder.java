/*
 * Binds a native ad with one image, a title, description, action text, origin, time and an
 * optional icon. Before any view is filled, bindData passes the whole item view and the ad content
 * container to feedData.update. Any exception from that call is printed and swallowed, so the
 * remaining fields still bind. Views are looked up once in bindViews, which the base constructor
 * calls, and are kept in fields for every later bind.
 */
package com.dalrira.news.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.news.R;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.Collections;
import com.dalrira.news.utils.ImageLoader;
import com.dalrira.news.utils.Options;
import com.dalrira.news.utils.TextViewUtils;
import com.dalrira.news.utils.TimeUtils;
import com.dalrira.news.view.widget.EllipsizedTextView;

/**
 * ad view holder
 */
class AdNativeOneImageViewHolder extends AdsViewHolder {
    private TextView timeView;
    private TextView actionView;
    private TextView originView;
    private EllipsizedTextView titleView;
    private EllipsizedTextView descView;
    private ImageView imageView;
    private ImageView iconView;
    /**
     * Container passed to feedData.update together with the whole item view.
     */
    private ViewGroup contentView;

    AdNativeOneImageViewHolder(Context context, ViewGroup parent, int layoutStyle) {
        super(context, R.layout.qk_news_sdk_item_ad_native_1_image, parent, layoutStyle);
    }

    @Override
    public void bindViews(View itemView) {
        contentView = (ViewGroup) itemView.findViewById(R.id.adNativeContent);

        titleView = (EllipsizedTextView) itemView.findViewById(R.id.txtText);
        descView = (EllipsizedTextView) itemView.findViewById(R.id.txtDesc);
        imageView = (ImageView) itemView.findViewById(R.id.image);
        iconView = (ImageView) itemView.findViewById(R.id.icon);
        timeView = (TextView) itemView.findViewById(R.id.txtTime);
        actionView = (TextView) itemView.findViewById(R.id.btnAction);
        originView = (TextView) itemView.findViewById(R.id.txtOrigin);
    }

    @Override
    void setSelectedState(boolean isSelected) {
        itemView.setSelected(isSelected);
    }

    @Override
    public void bindData(FeedData feedData, int position, boolean isSeen) {
        // The base bind also sets this field. Assigning it here keeps feedData current even if
        // bindData is called on its own.
        this.feedData = feedData;

        try {
            feedData.update(itemView, contentView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        itemView.setSelected(feedData.isViewed());
        // Each text view is filled or hidden through setTextOrHide, with null passed as the
        // fallback value.
        TextViewUtils.setTextOrHide(titleView, Options.optString(feedData.getTitle(), null));
        TextViewUtils.setTextOrHide(descView, Options.optString(feedData.getDescription(), null));
        TextViewUtils.setTextOrHide(actionView, Options.optString(feedData.getActionTxt(), null));
        TextViewUtils.setTextOrHide(originView, Options.optString(feedData.getOrigin(), null));

        // Only the first entry is used, loaded with type 1. With no images, the loader is still
        // called for this ImageView, with a null source, so every bind issues a request for the
        // view.
        if (!Collections.isEmpty(feedData.getImageList())) {
            ImageLoader.getInstance().loadImageWithType(feedData.getImageList().get(0).getSrc(), imageView, 1);
        } else {
            ImageLoader.getInstance().loadImage(null, imageView);
        }

        // Unlike the plain ad holder, a time of 0 is not special-cased here. It goes through
        // timeUtilNow, and setTextOrHide decides whether the row shows.
        TextViewUtils.setTextOrHide(timeView, TimeUtils.timeUtilNow(feedData.getTime()));

        // An icon resource of 0 means no icon. Visibility is set in both branches because a
        // recycled holder may arrive in either state.
        int iconRes = feedData.getIconRes();
        if (iconRes != 0) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(iconRes);
        } else {
            iconView.setVisibility(View.GONE);
        }
    }

}
