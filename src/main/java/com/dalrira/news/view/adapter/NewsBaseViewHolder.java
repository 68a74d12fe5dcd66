/*
 * Gives feed rows a background chosen by style number, then lets the subclass look up its child
 * views through bindView, all inside the constructor.
 */
package com.dalrira.news.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrira.news.R;

/**
 * 基类，按样式设置条目背景
 *
 */

abstract class NewsBaseViewHolder extends FeedViewHolder {

    protected Context context;
    private int backgroundStyle = 1;

    NewsBaseViewHolder(View view, int style) {
        super(view);
        backgroundStyle = style;
        applyBackground();
    }

    NewsBaseViewHolder(Context context, int layoutResId, ViewGroup container, int style) {
        this(LayoutInflater.from(context).inflate(layoutResId, container, false),style);
        // Set only after the delegated constructor returns, so context is still null while
        // applyBackground and bindView run.
        this.context = context;
    }

    private void applyBackground() {
        // Style 1 gives the ripple background and 2 the second selector; any other value leaves
        // the inflated background as it is.
        if(backgroundStyle==1) {
            itemView.setBackgroundResource(R.drawable.qk_news_sdk_item_news_ripple_selector);
        }else if(backgroundStyle==2){
            itemView.setBackgroundResource(R.drawable.qk_news_sdk_item_news_bg_selector_2);
        }
        bindView(itemView);
    }


    abstract void bindView(View view);

    @Override
    public String toString() {
        return "ToolsViewHolder";
    }
}
