/*
 * A RecyclerView that detects an upward swipe released while the list is at its last item and
 * reports it to an OnBottomPullUpListener, while still passing every touch event on to normal
 * scrolling. The start Y and the at-bottom flag are captured on move events, checked on up, then
 * reset so the next gesture starts fresh.
 */
package com.dalrira.news.view.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 新闻上拉加载控制列表
 */
public class NewsRecyclerView extends RecyclerView {

    private OnBottomPullUpListener bottomPullUpListener;
    private ViewConfiguration viewConfiguration;

    private float touchStartY;
    private boolean atBottomOnMove = false;

    public NewsRecyclerView(Context context) {
        this(context, null);
    }

    public NewsRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewsRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        viewConfiguration = ViewConfiguration.get(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // 0 serves as "not yet recorded", so the first move of a gesture supplies the
                // start point; down events are not used.
                if (touchStartY == 0) {
                    touchStartY = event.getY();
                }
                // Re-evaluated on every move, so the up check sees the state from the last move
                // before release.
                atBottomOnMove = isAtBottom();
                break;
            case MotionEvent.ACTION_UP:
                // Fires only for an upward release travelling at least touch slop plus 50 pixels;
                // e.g. with a slop of 24 px, a start at 800 needs an up at 726 or higher.
                if (event.getY() < touchStartY &&
                        touchStartY - event.getY() >= viewConfiguration.getScaledTouchSlop() + 50 &&
                        atBottomOnMove &&
                        bottomPullUpListener != null) {
                    bottomPullUpListener.onBottomPullUp();
                }
                resetTouchState();
                break;
        }
        return super.onTouchEvent(event);
    }

    private void resetTouchState() {
        touchStartY = 0;
        atBottomOnMove = false;
    }

    /**
     * Not at bottom while the list can still scroll down; otherwise it also needs the last visible
     * adapter position to equal itemCount - 1, for a staggered grid taking the larger of the first
     * two spans' last positions.
     */
    private boolean isAtBottom() {
        if (canScrollVertically(1)) {
            return false;
        }
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        int itemCount = layoutManager.getItemCount();
        if (layoutManager instanceof LinearLayoutManager && itemCount > 0) {
            if (((LinearLayoutManager) layoutManager).findLastVisibleItemPosition() == itemCount - 1) {
                return true;
            }
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager lm = (StaggeredGridLayoutManager) layoutManager;

            int[] into = new int[2];
            lm.findLastVisibleItemPositions(into);
            int lastVisibleItem = Math.max(into[0], into[1]);
            if (lastVisibleItem == itemCount - 1) {
                return true;
            }
        }
        return false;
    }

    public OnBottomPullUpListener getOnBottomPullUpListener() {
        return bottomPullUpListener;
    }

    public NewsRecyclerView setOnBottomPullUpListener(OnBottomPullUpListener bottomPullUpListener) {
        this.bottomPullUpListener = bottomPullUpListener;
        return this;
    }

    public interface OnBottomPullUpListener {
        void onBottomPullUp();
    }
}
