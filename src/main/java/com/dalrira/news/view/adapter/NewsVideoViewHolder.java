/*
 * Fills a single-image video news row: bindViews caches the title, origin, image, tag, time and
 * promote views, and bindData copies one FeedData item into them on each bind.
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
 * 视频
 *
 */

class NewsVideoViewHolder extends NewsViewHolder {

    private TextView tagView;
    private TextView timeView;

    private ImageView imageView;

    private EllipsizedTextView titleView;
    private TextView originView;
    private TextView promoteView;

    NewsVideoViewHolder(Context context, ViewGroup container, int style) {
        super(context, R.layout.qk_news_sdk_item_news_video, container,style);
    }

    @Override
    public void bindViews(View view) {
        titleView = (EllipsizedTextView) view.findViewById(R.id.txtText);
        originView = (TextView) view.findViewById(R.id.txtOrigin);
        imageView = (ImageView) view.findViewById(R.id.image);
        tagView = (TextView) view.findViewById(R.id.txtTag);
        timeView = (TextView) view.findViewById(R.id.txtTime);
        promoteView = (TextView) view.findViewById(R.id.txtPromote);
    }

    @Override
    void setSelectedState(boolean selected) {
        itemView.setSelected(selected);
    }

    @Override
    public void bindData(FeedData data, int position, boolean isSeen) {
        // The selected state is reset from the viewed flag on each bind, so a recycled row shows
        // this item's state.
        itemView.setSelected(data.isViewed());
        String html = Options.optString(data.getTitle(), data.getDescription(), "");
        // Title text is trimmed and parsed as HTML before display.
        titleView.setText(Html.fromHtml(html.trim()));
        TextViewUtils.setTextOrHide(originView, data.getOrigin());
        // Only the first big image is used; when the list is empty, loadImage still runs with a
        // null source, so the image view is handed to ImageLoader on every bind.
        if (!Collections.isEmpty(data.getImageSet().getBigImageList())) {
            ImageLoader.getInstance().loadImage(data.getImageSet().getBigImageList().get(0).getSrc(), imageView);
        }else{
            ImageLoader.getInstance().loadImage(null,imageView);
        }

        // Unlike the three-image row, tag, time and promote text are set whether or not an image
        // exists; a time of 0 hides the time view.
        TextViewUtils.setTextOrHide(tagView, data.getTag());
        if(data.getTime()==0) {
            timeView.setVisibility(View.GONE);
        }else {
            TextViewUtils.setTextOrHide(timeView, TimeUtils.timeUtilNow(data.getTime()));
        }
        TextViewUtils.setTextOrHide(promoteView, data.getPromoteTxt());
    }

}
