package com.dalrira.news.view.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of items, with an optional footer row after them that its
 * FooterFactory builds. The footer has a negative view type; items have 0 unless a subclass
 * remaps them.
 */
public abstract class BaseAdapter2<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_FOOTER = -1;

    private List<T> items;
    private FooterFactory footerFactory;
    private boolean hasFooter = false;
    private boolean footerShown = false;

    public interface FooterFactory {
        View createFooterView(ViewGroup parent);
    }

    public BaseAdapter2(List<T> items) {
        this.items = items != null ? items : new ArrayList<T>();
    }

    /**
     * Keeps the given list itself, so later changes to it show after a notify call.
     */
    public void setFeeds(List<T> items) {
        this.items = items != null ? items : new ArrayList<T>();
        notifyDataSetChanged();
    }

    public void setFooterFactory(FooterFactory footerFactory) {
        this.footerFactory = footerFactory;
    }

    public void initFooter() {
        hasFooter = footerFactory != null;
    }

    /**
     * The footer row stays hidden until the first load-more shows it.
     */
    public void showFooterLoading() {
        if (hasFooter && !footerShown) {
            footerShown = true;
            notifyItemChanged(items.size());
        }
    }

    public T getItem(int pos) {
        return pos >= 0 && pos < items.size() ? items.get(pos) : null;
    }

    private boolean isFooter(int pos) {
        return hasFooter && pos == items.size();
    }

    @Override
    public int getItemCount() {
        return items.size() + (hasFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int pos) {
        return isFooter(pos) ? TYPE_FOOTER : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(footerFactory.createFooterView(parent)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        if (isFooter(pos)) {
            // The footer's own helper fills its content.
            holder.itemView.setVisibility(footerShown ? View.VISIBLE : View.GONE);
            return;
        }
        bindViewHolder(holder, pos, pos, items.get(pos));
    }

    public abstract void bindViewHolder(RecyclerView.ViewHolder holder, int pos, int realPosition, T item);
}
