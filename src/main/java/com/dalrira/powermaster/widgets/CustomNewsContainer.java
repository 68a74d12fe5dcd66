/*
 * Lets the user drag the top panel up out of view by changing its top margin, so the content below
 * rises, and drag it back down. onFinishInflate caches the title view, the panel and its layout
 * params; interception at ACTION_DOWN records the start y and the panel height as the furthest
 * margin. An upward move past touch slop below the title's top is intercepted while the panel is
 * not fully raised. onTouchEvent then sets the margin from mLastTopMargin minus the drag distance.
 * On release the margin either animates to an end or snaps back, and the result is saved.
 */
package com.dalrira.powermaster.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.dalrira.powermaster.R;

public class CustomNewsContainer extends LinearLayout {
    private LinearLayout.LayoutParams mLp;
    private float mDownY;
    /**
     * Panel height captured at each intercepted ACTION_DOWN. The top margin moves between
     * -mMaxMargin (panel pushed up by its full height) and 0 (panel in place).
     */
    private int mMaxMargin;
    private View mTitleView;
    private LinearLayout mTopPanel;
    private int mTouchSlop;
    private boolean mCanMove;
    private int mScreenWidth;
    /**
     * Margin at the end of the last drag or animation; a new drag is measured from this value, not
     * from the live margin.
     */
    private int mLastTopMargin;

    public CustomNewsContainer(Context context) {
        super(context);
    }

    public CustomNewsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        mTitleView = findViewById(R.id.hot_news_title);
        mTopPanel = (LinearLayout) findViewById(R.id.top_panel);
        mLp = (LayoutParams) mTopPanel.getLayoutParams();
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        float x = ev.getRawX();
        float y = ev.getRawY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (mTopPanel != null) {
                    // Read on every down so the value reflects the panel's current laid-out
                    // height.
                    mMaxMargin = mTopPanel.getHeight();
                }
                mCanMove = false;
                mDownY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Intercepts only an upward move larger than touch slop, with the current touch
                // below the title's top edge, while the margin is not already -mMaxMargin.
                // Downward moves are never intercepted here.
                mCanMove = mTitleView != null && canMoveUp(ev) && !isNewsOnTop() && mDownY - y > mTouchSlop;
                break;
            default:
                mCanMove = false;
                break;
        }
        return mCanMove;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float x = event.getRawX();
        float y = event.getRawY();
        boolean slideUp;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // When the container receives the down itself, dragging is allowed if the panel is
                // already fully raised or the touch is below the title.
                mCanMove = mTitleView != null && (isNewsOnTop() || canMoveUp(event));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mCanMove) {
                    doTriggerEvent(y, true);
                    // Saved at once for the cases without animation; when an animation runs, its
                    // end listener saves the final margin again.
                    saveLastMargin();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mCanMove) {
                    // New margin is the saved margin minus the drag distance. For example, a saved
                    // 0 and a 150 px upward drag give -150, which adjustParameters then clamps.
                    float offset = mDownY - y;
                    slideUp = offset > 0;
                    adjustParameters(slideUp, (int) (mLastTopMargin - offset));
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Clamps the margin: on upward moves a magnitude at or beyond mMaxMargin becomes -mMaxMargin,
     * and on downward moves any non-negative value becomes 0. Layout params are reapplied only
     * when the value changes.
     */
    private void adjustParameters(boolean slideUp, int margin) {
        // adjust the drag panel
        if (slideUp && Math.abs(margin) >= mMaxMargin) {
            margin = -mMaxMargin;
        } else if (!slideUp && margin >= 0) {
            margin = 0;
        }
        if (mLp.topMargin != margin) {
            mLp.topMargin = margin;
            mTopPanel.setLayoutParams(mLp);
        }
    }

    private void saveLastMargin() {
        mLastTopMargin = mLp.topMargin;
    }

    private boolean isNewsOnTop() {
        return mLp.topMargin == -mMaxMargin;
    }

    private void doTriggerEvent(float y, boolean slideUp) {
        if (slideUp) {
            // Nothing to settle when the panel already rests at either end.
            if (mLp.topMargin == -mMaxMargin || mLp.topMargin == 0) {
                return;
            }
            float offset = mDownY - y;
            boolean beyondThreshold = Math.abs(offset) > mTouchSlop;
            slideUp = offset > 0;
            if (beyondThreshold) {
                // Every animation frame subtracts step, a tenth of the remaining distance at
                // release, and clamping stops it at the end. For example, mMaxMargin 300 and
                // margin -100 sliding up give step 20; sliding down from -100 gives step -10, so
                // the margin rises toward 0.
                final int step = slideUp ? (mMaxMargin + mLp.topMargin) / 10 : mLp.topMargin / 10;
                final boolean finalSlideUp = slideUp;
                ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 10);
                valueAnimator.setDuration(200);
                valueAnimator.setInterpolator(null);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        adjustParameters(finalSlideUp, mLp.topMargin - step);
                    }
                });
                valueAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        adjustParameters(finalSlideUp, finalSlideUp ? -mMaxMargin : 0);
                        saveLastMargin();
                    }
                });
                valueAnimator.start();
            } else {
                // Releases within touch slop revert: an upward nudge returns to 0, and a downward
                // one returns to -mMaxMargin.
                adjustParameters(slideUp, slideUp ? 0 : -mMaxMargin);
            }
        }
    }

    private boolean canMoveUp(MotionEvent event) {
        int[] location = new int[2];
        mTitleView.getLocationOnScreen(location);
        int rawY = (int) event.getRawY();
        // Compares raw screen coordinates, so true means the touch lies below the title's top
        // edge.
        if (rawY > location[1]) {
            return true;
        }
        return false;
    }
}
