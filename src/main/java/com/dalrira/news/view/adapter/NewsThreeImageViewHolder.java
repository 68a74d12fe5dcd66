/*
 * Fills a three-image news row: bindViews caches the title, origin, tag, time and three image
 * views once, and bindData then writes one FeedData item into them each time the row is shown.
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

import java.util.List;

/**
 * 三小图
 *
 */

class NewsThreeImageViewHolder extends NewsViewHolder{

    private TextView tagView;
    private TextView timeView;

    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;

    private EllipsizedTextView titleView;
    private TextView originView;


    NewsThreeImageViewHolder(Context context, ViewGroup container, int style) {
        super(context, R.layout.qk_news_sdk_item_news_3_image, container,style);
    }

    @Override
    public void bindViews(View view) {
        titleView = (EllipsizedTextView) view.findViewById(R.id.txtText);
        originView = (TextView) view.findViewById(R.id.txtOrigin);
        imageView1 = (ImageView) view.findViewById(R.id.image1);
        imageView2 = (ImageView) view.findViewById(R.id.image2);
        imageView3 = (ImageView) view.findViewById(R.id.image3);
        tagView = (TextView) view.findViewById(R.id.txtTag);
        timeView = (TextView) view.findViewById(R.id.txtTime);
    }

    @Override
    void setSelectedState(boolean selected) {
        itemView.setSelected(selected);
    }

    @Override
    public void bindData(FeedData data, int position, boolean isSeen) {
        // The selected state is reset from the item's viewed flag on every bind, so a recycled row
        // does not keep the previous item's state.
        itemView.setSelected(data.isViewed());
        String html = Options.optString(data.getTitle(), data.getDescription(), "");
        // The text picked by Options.optString is trimmed and parsed as HTML, so markup in titles
        // is rendered instead of shown as raw tags.
        titleView.setText(Html.fromHtml(html.trim()));
        TextViewUtils.setTextOrHide(originView, data.getOrigin());
        List<FeedData.Image> list = data.getImageSet().getSmallImageList();
        // Images, tag and time are set only when the small-image list has entries; otherwise those
        // views keep whatever an earlier bind left in them. The first three entries fill image
        // views 1 to 3 in order.
        if (!Collections.isEmpty(list)) {
            ImageLoader.getInstance().loadImage(list.get(0).getSrc(), imageView1);
            ImageLoader.getInstance().loadImage(list.get(1).getSrc(), imageView2);
            ImageLoader.getInstance().loadImage(list.get(2).getSrc(), imageView3);
            TextViewUtils.setTextOrHide(tagView, data.getTag());
            // A time of 0 hides the time view; any other value is turned into display text by
            // TimeUtils.timeUtilNow.
            if(data.getTime()==0) {
                timeView.setVisibility(View.GONE);
            }else {
                TextViewUtils.setTextOrHide(timeView, TimeUtils.timeUtilNow(data.getTime()));
            }
        }

    }

}
