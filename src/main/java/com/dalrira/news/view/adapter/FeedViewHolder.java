/*
 * Base class for every holder this adapter creates. It provides an empty onRecycled hook that
 * FeedAdapter.onViewRecycled calls and subclasses may override.
 */
package com.dalrira.news.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * feed views holder
 */

abstract class FeedViewHolder extends RecyclerView.ViewHolder {
    FeedViewHolder(View itemView) {
        super(itemView);
    }

    protected void onRecycled() {
    }
}
