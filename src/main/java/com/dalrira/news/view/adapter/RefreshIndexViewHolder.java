/*
 * A feed row holding only the refresh-index layout; it binds no child views and takes its
 * background from the style passed to the base class.
 */
package com.dalrira.news.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dalrira.news.R;

class RefreshIndexViewHolder extends NewsBaseViewHolder {

    RefreshIndexViewHolder(Context context, ViewGroup container, int style) {
        super(context, R.layout.qk_news_sdk_item_news_refresh_index, container,style);
    }

    @Override
    public void bindView(View view) {
    }


}
