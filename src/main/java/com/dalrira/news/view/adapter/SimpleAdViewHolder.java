/*
 * Hosts an ad that supplies its own view, type 15. bindData passes the item view and the
 * adViewContent container to feedData.update, then prints and swallows any exception.
 * setSelectedState is empty, so clicks on this row leave its selected look unchanged.
 */
package com.dalrira.news.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dalrira.news.R;
import com.dalrira.news.model.FeedData;

/**
 * ads view holder
 */

class SimpleAdViewHolder extends AdsViewHolder {
    ViewGroup contentView;

    SimpleAdViewHolder(Context context, ViewGroup parent, int layoutStyle) {
        super(context, R.layout.qk_news_sdk_item_ad_view, parent, layoutStyle);
    }

    @Override
    public void bindViews(View itemView) {
        contentView = (ViewGroup) itemView.findViewById(R.id.adViewContent);
    }

    @Override
    void setSelectedState(boolean isSelected) {

    }

    @Override
    public void bindData(FeedData feedData, int pos, boolean isSeen) {
        // Set here and in the base bind, so the field is current for showFeed either way.
        this.feedData = feedData;

        try {
            feedData.update(itemView, contentView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
