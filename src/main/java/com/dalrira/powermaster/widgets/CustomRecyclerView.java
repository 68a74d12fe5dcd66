package com.dalrira.powermaster.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The lock screen's card list. getScrollUpState tells CustomRelativeLayout whether an upward
 * drag may unlock: false while the current gesture began with cards still below, so that the
 * drag scrolls the list first.
 */
public class CustomRecyclerView extends RecyclerView {
    private boolean mScrollUpState = true;

    public CustomRecyclerView(Context context) {
        super(context);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mScrollUpState = !canScrollVertically(1);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mScrollUpState = true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public boolean getScrollUpState() {
        return mScrollUpState;
    }
}
