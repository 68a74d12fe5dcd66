/*
 * Binds a news item with one small image beside an HTML title, origin, tag, relative time and
 * promote text. FeedAdapter picks it for type 23, when there are one or two small images and no
 * big image. Views are looked up once at construction, and bindData refreshes every field on each
 * reuse.
 */
package com.dalrira.news.view.adapter;

import android.content.Context;
import android.text.Html;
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
 * news view holder
 */
class NewsSmallImageViewHolder extends NewsViewHolder {
    private EllipsizedTextView titleView;
    private TextView originView;
    private ImageView imageView;
    private TextView tagView;
    private TextView timeView;
    private TextView promoteView;

    NewsSmallImageViewHolder(Context context, ViewGroup parent, int layoutStyle) {
        super(context, R.layout.qk_news_sdk_item_news_1_image_small, parent, layoutStyle);
    }

    @Override
    public void bindViews(View itemView) {
        titleView = (EllipsizedTextView) itemView.findViewById(R.id.txtText);
        originView = (TextView) itemView.findViewById(R.id.txtOrigin);
        imageView = (ImageView) itemView.findViewById(R.id.image);
        tagView = (TextView) itemView.findViewById(R.id.txtTag);
        timeView = (TextView) itemView.findViewById(R.id.txtTime);
        promoteView = (TextView) itemView.findViewById(R.id.txtPromote);
    }

    @Override
    void setSelectedState(boolean isSelected) {
        itemView.setSelected(isSelected);
    }

    @Override
    public void bindData(final FeedData feedData, int position, boolean isSeen) {
        itemView.setSelected(feedData.isViewed());

        // Headline is chosen by optString from the title, the description and an empty default,
        // then trimmed and rendered from HTML.
        String html = Options.optString(feedData.getTitle(), feedData.getDescription(), "");
        titleView.setText(Html.fromHtml(html.trim()));
        TextViewUtils.setTextOrHide(originView, feedData.getOrigin());

        // Uses the flat image list, not the small-image list that made the adapter choose type 23,
        // and takes its first entry. With no images, the loader is called with a null source.
        if (!Collections.isEmpty(feedData.getImageList())) {
            ImageLoader.getInstance().loadImage(feedData.getImageList().get(0).getSrc(), imageView);
        } else {
            ImageLoader.getInstance().loadImage(null, imageView);
        }

        TextViewUtils.setTextOrHide(tagView, feedData.getTag());

        // A time of 0 hides the row; a nonzero time is formatted relative to now.
        if (feedData.getTime() == 0) {
            timeView.setVisibility(View.GONE);
        } else {
            TextViewUtils.setTextOrHide(timeView, TimeUtils.timeUtilNow(feedData.getTime()));
        }
        // Shown or hidden by setTextOrHide each bind.
        TextViewUtils.setTextOrHide(promoteView, feedData.getPromoteTxt());
    }

}
