/*
 * Turns a drag on this layout into a swipe that dismisses the keyguard. The layout follows the
 * finger by translation and, when released past a threshold, animates off screen and finishes the
 * hosting activity. setReference must be called first. It supplies the activity, the list whose
 * scroll state decides interception, and the axis: vertical up-swipe, or horizontal right-swipe.
 * The threshold is a quarter of the screen height or a third of the width. Interception records
 * the down point and takes over moves only when the list cannot scroll further in the swipe
 * direction; onTouchEvent translates the layout and hands the release to doTriggerEvent.
 */
package com.dalrira.powermaster.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.qihoo.sdk.report.e_2;

public class CustomRelativeLayout extends RelativeLayout {
    private float mDownX;
    private float mDownY;
    private int mScreenWidth;
    private int mScreenHeight;
    private boolean mSlideUp;
    private CustomRecyclerView mRecyclerView;
    private Activity mActivity;
    /**
     * Distance in pixels the release must exceed; for example, a 1920 px tall screen in slide-up
     * mode gives 480.
     */
    private int mUnlockThreshold;

    public CustomRelativeLayout(Context context) {
        super(context);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReference(ViewGroup v, Activity activity, boolean slideUp) {
        mActivity = activity;
        if (v instanceof CustomRecyclerView) {
            mRecyclerView = (CustomRecyclerView) v;
        }
        mSlideUp = slideUp;
        if (mSlideUp) {
            mScreenHeight = getResources().getDisplayMetrics().heightPixels;
            mUnlockThreshold = mScreenHeight / 4;
        } else {
            mScreenWidth = getResources().getDisplayMetrics().widthPixels;
            mUnlockThreshold = mScreenWidth / 3;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        float x = ev.getRawX();
        float y = ev.getRawY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                // Down is never intercepted, so children still receive taps; only the start point
                // is kept for later offsets.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mSlideUp) {
                    float offset = mDownY - y;
                    boolean slideUp = offset > 0;
                    // Takes the gesture only when the list is at its bottom and getScrollUpState
                    // agrees, so normal list scrolling is kept. A drag that starts on the news
                    // feed is left to the news container, which pulls the news up.
                    return slideUp && !mRecyclerView.canScrollVertically(1)
                            && mRecyclerView.getScrollUpState() && !isOnNews(mDownY);
                } else {
                    float offset = x - mDownX;
                    boolean slideRight = offset > 0;
                    // A right swipe with more than one child is taken when the list cannot scroll
                    // further right and sits at either its top or its bottom end.
                    if (slideRight && mRecyclerView.getChildCount() > 1) {
                        return !mRecyclerView.canScrollHorizontally(1)
                                && (!mRecyclerView.canScrollVertically(1) || !mRecyclerView.canScrollVertically(-1));
                    } else {
                        // Otherwise a right swipe is taken once the list cannot scroll right; left
                        // swipes are never taken.
                        return slideRight && !mRecyclerView.canScrollHorizontally(1);
                    }
                }
            default:
                return false;
        }
    }

    /**
     * True when the raw y lies below the top of the news title on screen.
     */
    private boolean isOnNews(float rawY) {
        View title = findViewById(R.id.hot_news_title);
        if (title == null) {
            return false;
        }
        int[] location = new int[2];
        title.getLocationOnScreen(location);
        return rawY > location[1];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float x = event.getRawX();
        float y = event.getRawY();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (mSlideUp) {
                    float offset = mDownY - y;
                    boolean slideUp = offset > 0;
                    if (slideUp) {
                        // Only upward offsets move the layout; a drag back below the start leaves
                        // the last translation in place.
                        setTranslationY(-offset);
                    }
                } else {
                    float offset = x - mDownX;
                    boolean slideRight = offset > 0;
                    if (slideRight) {
                        setTranslationX(offset);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release is decided by the coordinate on the active axis alone.
                doTriggerEvent(mSlideUp ? y : x);
                break;
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                clearAnimation();
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void clearAnimation() {
        super.clearAnimation();
    }

    private void doTriggerEvent(float position) {
        if (mSlideUp) {
            float offset = mDownY - position;
            if (offset > mUnlockThreshold) {
                // Past the threshold the layout animates upward off screen; for example, top 0 on
                // a 1920 px screen animates translationY to -1920.
                moveView(-(mScreenHeight - getTop()), true);
            } else {
                // A short swipe animates back to the untranslated position without dismissing
                // anything.
                moveView(0, false);
            }
        } else {
            float offset = position - mDownX;
            if (offset > mUnlockThreshold) {
                // For example, left 0 on a 1080 px wide screen animates translationX to 1080.
                moveView(mScreenWidth - getLeft(), true);
            } else {
                // Short swipes translate back to 0, the laid-out position.
                moveView(0, false);
            }
        }
    }

    /**
     * Animates the active translation property from its current value over 100 ms. With
     * triggerEvent set, the window drops show-when-locked and adds dismiss-keyguard before the
     * animation finishes.
     */
    private void moveView(float offset, boolean triggerEvent) {
        ObjectAnimator moveAnimator = ObjectAnimator.ofFloat(this, mSlideUp ? "translationY" : "translationX", offset);
        moveAnimator.setDuration(100).start();
        if (triggerEvent) {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            // The listener is added after start but still fires, because the animation ends on a
            // later frame. It calls e_2.a, then finishes the activity with no transition.
            moveAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    e_2.a(mActivity, Constants.KEYGUARD_EXIT);
                    mActivity.finish();
                    mActivity.overridePendingTransition(0, 0);
                    super.onAnimationEnd(animation);
                }
            });
        }
    }
}
