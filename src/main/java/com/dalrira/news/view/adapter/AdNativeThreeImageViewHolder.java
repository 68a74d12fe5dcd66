/*
 * Binds a native ad laid out with three thumbnails plus a title, description, action text, origin,
 * time and an optional icon. bindData first lets feedData.update work on the item view and content
 * container, swallowing any exception. It then fills the text fields and loads three small images,
 * in list order, into three image views. FeedAdapter creates this holder for view type 12, which
 * it picks when the ad's image set has length 3.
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

import java.util.List;

/**
 * ads view holder
 */
class AdNativeThreeImageViewHolder extends AdsViewHolder {
    private TextView timeView;
    private TextView actionView;
    private TextView originView;
    private EllipsizedTextView titleView;
    private EllipsizedTextView descView;
    private ImageView image1View;
    private ImageView image2View;
    private ImageView image3View;
    private ImageView iconView;
    /**
     * Container handed to feedData.update along with the item view.
     */
    private ViewGroup contentView;

    AdNativeThreeImageViewHolder(Context context, ViewGroup parent, int layoutStyle) {
        super(context, R.layout.qk_news_sdk_item_ad_native_3_image, parent, layoutStyle);
    }

    @Override
    public void bindViews(View itemView) {
        contentView = (ViewGroup) itemView.findViewById(R.id.adNativeContent);

        titleView = (EllipsizedTextView) itemView.findViewById(R.id.txtText);
        descView = (EllipsizedTextView) itemView.findViewById(R.id.txtDesc);
        image1View = (ImageView) itemView.findViewById(R.id.image1);
        image2View = (ImageView) itemView.findViewById(R.id.image2);
        image3View = (ImageView) itemView.findViewById(R.id.image3);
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
        // Also set by the base bind; assigning here keeps the field current if bindData is invoked
        // directly.
        this.feedData = feedData;

        try {
            feedData.update(itemView, contentView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        itemView.setSelected(feedData.isViewed());
        TextViewUtils.setTextOrHide(titleView, Options.optString(feedData.getTitle(), null));
        TextViewUtils.setTextOrHide(descView, Options.optString(feedData.getDescription(), null));
        TextViewUtils.setTextOrHide(actionView, Options.optString(feedData.getActionTxt(), null));
        TextViewUtils.setTextOrHide(originView, Options.optString(feedData.getOrigin(), null));

        TextViewUtils.setTextOrHide(timeView, TimeUtils.timeUtilNow(feedData.getTime()));

        // Thumbnails come from the image set's small-image list, not the flat image list the
        // one-image holder reads.
        final List<FeedData.Image> imageList = feedData.getImageSet().getSmallImageList();
        // With fewer than 3 small images the method returns here. No thumbnail is loaded and the
        // icon step below is skipped, so the icon view keeps the visibility and resource it
        // already had. For example, a list of 2 returns at this line.
        if (Collections.isEmpty(imageList) || Collections.getSize(imageList) < 3) return;
        // Entries 0, 1 and 2 go to image1View, image2View and image3View in that order.
        ImageLoader.getInstance().loadImage(imageList.get(0).getSrc(), image1View);
        ImageLoader.getInstance().loadImage(imageList.get(1).getSrc(), image2View);
        ImageLoader.getInstance().loadImage(imageList.get(2).getSrc(), image3View);

        // An icon resource of 0 hides the icon; any other value shows it. Both branches set
        // visibility because holders are reused.
        int iconRes = feedData.getIconRes();
        if (iconRes != 0) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(iconRes);
        } else {
            iconView.setVisibility(View.GONE);
        }
    }

}
