/*
 * Base for the news holders. It inflates a layout, sets the background by layout style, calls the
 * subclass's bindViews, and keeps the bound item for display reporting. Construction finishes all
 * view lookups before any data arrives. bind stores the item and then calls bindData, and
 * showFeed, called on attach, reports the stored item at its stored position.
 */
package com.dalrira.news.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrira.news.R;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.Logger;

/**
 * news view holder
 */
abstract class NewsViewHolder extends FeedViewHolder {
    // layout style 1 and 2 select different item backgrounds
    private int layoutStyle = 1;
    /**
     * Assigned only after the chained constructor returns, so it is null during setupView and
     * bindViews.
     */
    Context context;
    /**
     * Null until the first bind, and showFeed checks for that.
     */
    protected FeedData feedData;

    NewsViewHolder(final View itemView, int layoutStyle) {
        super(itemView);
        this.layoutStyle = layoutStyle;
        setupView();
    }

    NewsViewHolder(Context context, int resID, ViewGroup parent, int layoutStyle) {
        // Inflated with attachToRoot false; RecyclerView attaches item views itself.
        this(LayoutInflater.from(context).inflate(resID, parent, false), layoutStyle);
        this.context = context;
    }

    private void setupView() {
        // Layout styles other than 1 and 2 leave the layout's own background.
        if (layoutStyle == 1) {
            itemView.setBackgroundResource(R.drawable.qk_news_sdk_item_news_ripple_selector);
        } else if (layoutStyle == 2) {
            itemView.setBackgroundResource(R.drawable.qk_news_sdk_item_news_bg_selector_2);
        }
        bindViews(itemView);
    }

    void showFeed() {
        // Skips reporting if the holder has not yet been bound.
        if (feedData != null) {
            Logger.logDebugWithTag("NewsViewHolder", "show feed=%s", feedData);
            feedData.show(context, itemView, feedData.getPosition());
        }
    }

    void bind(FeedData feedData, int pos, boolean isSeen) {
        // Stored before bindData so showFeed reports the current item.
        this.feedData = feedData;
        bindData(feedData, pos, isSeen);
    }

    abstract void setSelectedState(boolean isSelected);

    abstract void bindViews(View itemView);

    abstract void bindData(FeedData feedData, int pos, boolean isSeen);

    @Override
    public String toString() {
        return "NewsViewHolder{" +
                '}';
    }
}
