/*
 * Base for the ad holders. It inflates the layout, applies a background chosen by layout style,
 * lets the subclass look up its views, and keeps the bound FeedData for display reporting.
 * Background and bindViews run inside the constructor, before any bind. bind stores the item and
 * delegates to bindData, and showFeed, which FeedAdapter calls on attach, reports the stored item.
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
 * ads viewholder
 */

abstract class AdsViewHolder extends FeedViewHolder {
    // layout style 1 and 2 select different item backgrounds
    private int layoutStyle = 1;
    /**
     * Set by bind. It stays null until the first bind, and showFeed checks for that.
     */
    protected FeedData feedData;
    protected Context context;

    AdsViewHolder(final View itemView, int layoutStyle) {
        super(itemView);
        this.layoutStyle = layoutStyle;
        setupView();
    }

    AdsViewHolder(Context context, int resID, ViewGroup parent, int layoutStyle) {
        // Inflates without attaching to the parent, because RecyclerView adds item views itself.
        // context is assigned only after the chained constructor returns, so it is still null
        // while setupView and bindViews run.
        this(LayoutInflater.from(context).inflate(resID, parent, false), layoutStyle);
        this.context = context;
    }

    private void setupView() {
        // Styles other than 1 and 2 keep whatever background the layout itself defines.
        if (layoutStyle == 1) {
            itemView.setBackgroundResource(R.drawable.qk_news_sdk_item_news_ripple_selector);
        } else if (layoutStyle == 2) {
            itemView.setBackgroundResource(R.drawable.qk_news_sdk_item_news_bg_selector_2);
        }
        bindViews(itemView);
    }

    void showFeed() {
        // Does nothing before the first bind. Otherwise it passes the position that bindViewHolder
        // stored on the item.
        if (feedData != null) {
            Logger.logDebugWithTag("AdsViewHolder", "show feed=%s", feedData);
            feedData.show(context, itemView, feedData.getPosition());
        }
    }

    void bind(FeedData feedData, int pos, boolean isSeen) {
        // Stored before bindData so showFeed and the adapter's touch listener see the current
        // item.
        this.feedData = feedData;
        bindData(feedData, pos, isSeen);
    }

    abstract void setSelectedState(boolean isSelected);

    abstract void bindViews(View itemView);

    abstract void bindData(FeedData feedData, int pos, boolean isSeen);

    @Override
    public String toString() {
        return AdsViewHolder.class.getSimpleName();
    }
}
