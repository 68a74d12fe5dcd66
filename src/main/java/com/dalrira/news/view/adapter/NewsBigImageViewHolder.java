/*
 * Binds a news item shown with one large image: an HTML title, origin, image, tag, relative time
 * and promote text. FeedAdapter uses it for type 22, when the image set has a big image but fewer
 * than three small ones. The base class calls bindViews at construction, and bindData runs on
 * every bind after NewsViewHolder.bind stores the item.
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
class NewsBigImageViewHolder extends NewsViewHolder {
    private EllipsizedTextView titleView;
    private TextView originView;
    private ImageView imageView;
    private TextView tagView;
    private TextView timeView;
    private TextView promoteView;

    NewsBigImageViewHolder(Context context, ViewGroup parent, int layoutStyle) {
        super(context, R.layout.qk_news_sdk_item_news_1_image_big, parent, layoutStyle);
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

        // Title, then description, then an empty string are offered to optString. The chosen text
        // is trimmed and parsed as HTML markup.
        String html = Options.optString(feedData.getTitle(), feedData.getDescription(),"");
        titleView.setText(Html.fromHtml(html.trim()));
        // Origin is set directly rather than through setTextOrHide, so this method never changes
        // the origin view's visibility.
        originView.setText(feedData.getOrigin());

        // Reads the big-image list, the same list that made the adapter choose this layout, and
        // uses its first entry only. When it is empty, the loader gets a null source for this
        // view.
        if (!Collections.isEmpty(feedData.getImageSet().getBigImageList())) {
            ImageLoader.getInstance().loadImage(feedData.getImageSet().getBigImageList().get(0).getSrc(), imageView);
        } else {
            ImageLoader.getInstance().loadImage(null, imageView);
        }

        TextViewUtils.setTextOrHide(tagView, feedData.getTag());

        // A time of 0 hides the row without formatting; any other value goes through timeUtilNow.
        if (feedData.getTime() == 0) {
            timeView.setVisibility(View.GONE);
        } else {
            TextViewUtils.setTextOrHide(timeView, TimeUtils.timeUtilNow(feedData.getTime()));
        }
        // Promote text, like the tag, is shown or hidden by setTextOrHide on each bind.
        TextViewUtils.setTextOrHide(promoteView, feedData.getPromoteTxt());
    }

}
