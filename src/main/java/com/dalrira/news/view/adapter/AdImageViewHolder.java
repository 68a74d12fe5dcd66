/*
 * Renders a plain ad item, with no native content container, as an HTML title, an origin and a
 * relative-time row. The base constructor inflates the layout and calls bindViews once.
 * FeedAdapter then calls bind, which stores the item and calls bindData each time the holder is
 * reused. The row's selected look follows whether the item was already viewed.
 */
package com.dalrira.news.view.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrira.news.R;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.Options;
import com.dalrira.news.utils.TextViewUtils;
import com.dalrira.news.utils.TimeUtils;
import com.dalrira.news.view.widget.EllipsizedTextView;

/**
 * ads view holder
 */
class AdImageViewHolder extends AdsViewHolder {
    private EllipsizedTextView titleView;
    private TextView originView;
    private TextView tagView;
    private TextView timeView;

    AdImageViewHolder(Context context, ViewGroup parent, int layoutStyle) {
        super(context, R.layout.qk_news_sdk_item_ads_0_image, parent, layoutStyle);
    }

    @Override
    public void bindViews(View itemView) {
        titleView = (EllipsizedTextView) itemView.findViewById(R.id.txtText);
        originView = (TextView) itemView.findViewById(R.id.txtOrigin);
        tagView = (TextView) itemView.findViewById(R.id.txtTag);
        timeView = (TextView) itemView.findViewById(R.id.txtTime);
    }

    @Override
    void setSelectedState(boolean isSelected) {
        itemView.setSelected(isSelected);
    }

    @Override
    public void bindData(FeedData feedData, int position, boolean isSeen) {
        itemView.setSelected(feedData.isViewed());

        // optString is given the title, then the description, then an empty string. Its result is
        // trimmed so surrounding whitespace in the markup is dropped before Html.fromHtml turns it
        // into styled text.
        String html = Options.optString(feedData.getTitle(), feedData.getDescription(), "");
        titleView.setText(Html.fromHtml(html.trim()));
        TextViewUtils.setTextOrHide(originView, feedData.getOrigin());

        // A time of 0 marks an item with no timestamp. The row is hidden outright, and timeUtilNow
        // is called only for nonzero times.
        if (feedData.getTime() == 0) {
            timeView.setVisibility(View.GONE);
        } else {
            TextViewUtils.setTextOrHide(timeView, TimeUtils.timeUtilNow(feedData.getTime()));
        }
    }

}
