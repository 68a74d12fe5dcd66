/*
 * A pull-down-to-refresh container holding a plain header strip, a refresh view for a
 * caller-supplied indicator, and the first other child as the scrolling target. Touches are taken
 * over only while the target is at its top and no refresh runs; moveSpinner turns the halved drag
 * into a damped position, and on release finishSpinner either starts a refresh or animates back.
 * Every movement goes through setTargetOffsetTopAndBottom, which shifts the refresh view, updates
 * currentTop and reports its bottom edge to the listener. After the app ends a refresh, the
 * indicator settles partly visible, holds for one second, then animates out.
 */
package com.dalrira.news.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

public class SwipeRefreshLayout extends ViewGroup {
    private static final String TAG = SwipeRefreshLayout.class.getSimpleName();
    private static final int[] ENABLED_ATTRS = new int[]{android.R.attr.enabled};

    /**
     * True from the moment a refresh is requested until setRefreshing(false); while set, all touch
     * handling is skipped.
     */
    boolean refreshing = false;

    private float initialMotionY;
    private float initialDownY;
    private boolean isBeingDragged;
    /**
     * -1 means no pointer is being tracked.
     */
    private int activePointerId = -1;
    /**
     * Whether reaching the refresh position calls onRefresh: true for refreshes started by a pull,
     * false for setRefreshing(true).
     */
    boolean notifyOnRefresh;

    private View headerView;
    private ViewGroup refreshView;
    private int refreshViewIndex = -1;
    private View targetView;

    /**
     * Refresh travel in pixels, 50 dp, e.g. 150 px at density 3; the drag threshold and the
     * refresh view's height start from the same value.
     */
    int refreshOffset;
    private int totalDragDistanceInt;
    /**
     * Halved pull distance that must be exceeded on release to start a refresh.
     */
    private float totalDragDistance = -1;
    /**
     * Given in dp here and converted to pixels in the constructor; the settle position after a
     * refresh leaves about this much of the refresh view showing.
     */
    private int slingshotDistance = 36;
    private boolean shouldReturnToStart = true;

    private OnPullDownRefreshListener refreshListener;
    private boolean ignoreTouches;
    private ChildScrollUpCallback childScrollUpCallback;
    private int touchSlop;

    private Handler handler = new Handler(Looper.getMainLooper());
    boolean useEndOffset;
    /**
     * Resting top of the refresh view: minus its height, so it sits just above the container's top
     * edge.
     */
    protected int originalOffsetTop;
    int currentTop;// 最顶边到容器顶边
    /**
     * Start top captured before each animation; the apply methods interpolate from it to their end
     * position.
     */
    protected int fromTop;

    private int mediumAnimDuration;
    private final DecelerateInterpolator decelerateInterpolator;

    /**
     * Runs when the animation to the refresh position ends; if the refresh was cancelled meanwhile
     * it snaps back instead.
     */
    private Animation.AnimationListener refreshPositionListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (refreshing) {
                if (notifyOnRefresh) {
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                }
                currentTop = refreshView.getTop();
            } else {
                resetToStart();
            }
        }
    };

    /**
     * Immediate, unanimated return to the resting top; any running animation is cleared first so
     * it cannot move the view afterwards.
     */
    void resetToStart() {
        refreshView.clearAnimation();
        setTargetOffsetTopAndBottom(originalOffsetTop - currentTop, true);
        currentTop = refreshView.getTop();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling hides the indicator at once.
        if (!enabled) {
            resetToStart();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaves the indicator hidden for when the view is attached again.
        resetToStart();
    }

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mediumAnimDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        setWillNotDraw(false);
        decelerateInterpolator = new DecelerateInterpolator(2f);

        // Sizes are density-scaled: at density 3, refreshOffset and the drag threshold become 150
        // px and slingshotDistance 108 px.
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        refreshOffset = (int) (50 * metrics.density);
        totalDragDistance = refreshOffset;
        totalDragDistanceInt = (int) totalDragDistance;
        slingshotDistance = (int) (slingshotDistance * metrics.density);
        createViews();
        ViewCompat.setChildrenDrawingOrderEnabled(this, true);
        // The refresh view starts one full height above the top; moveToStartPosition(1f) moves it
        // there from fromTop, still 0 at this point.
        originalOffsetTop = currentTop = -totalDragDistanceInt;
        moveToStartPosition(1f);
        // Honours android:enabled from XML, defaulting to true.
        final TypedArray a = context.obtainStyledAttributes(attrs, ENABLED_ATTRS);
        setEnabled(a.getBoolean(0, true));
        a.recycle();
        Log.d(TAG, String.format("SwipeRefreshLayout: info: mSpinnerOffsetEnd=%d mTotalDragDistance=%f",
                refreshOffset, totalDragDistance));
    }

    /**
     * Moves the refresh view to the last drawing slot so it paints over the target; e.g. with 3
     * children and refreshViewIndex 1, slots 0, 1, 2 draw children 0, 2, 1.
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        if (refreshViewIndex < 0) {
            return i;
        } else if (i == childCount - 1) {
            // Draw the selected child last
            return refreshViewIndex;
        } else if (i >= refreshViewIndex) {
            // Move the children after the selected child earlier one
            return i + 1;
        } else {
            // Keep the children before the selected child the same
            return i;
        }
    }

    /**
     * Adds the header strip and the refresh view as the first two children; the refresh view's
     * height is the drag distance.
     */
    private void createViews() {
        headerView = new View(getContext());
        LayoutParams headerLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(headerView, headerLp);

        refreshView = new RelativeLayout(getContext());
        LayoutParams refreshLp = new LayoutParams(LayoutParams.MATCH_PARENT, totalDragDistanceInt);
        addView(refreshView, refreshLp);
    }

    public void setHeaderBackgroundColor(int color) {
        headerView.setBackgroundColor(color);
    }

    /**
     * 设置下拉中显示的View
     *
     * @param view
     */
    public void setHeaderView(View view) {
        // A null view leaves the current indicator in place; otherwise it replaces all earlier
        // content and fills the refresh view.
        if (view != null) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            refreshView.removeAllViews();
            refreshView.addView(view, lp);
        }
    }

    public void setOnPullDownRefreshListener(OnPullDownRefreshListener listener) {
        this.refreshListener = listener;
    }

    /**
     * Picks the first child that is neither the header nor the refresh view and keeps it; later
     * calls do nothing once one is found.
     */
    private void ensureTarget() {
        if (targetView == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (!child.equals(refreshView) && !child.equals(headerView)) {
                    targetView = child;
                    break;
                }
            }
        }
    }

    /**
     * Changes only the float release threshold used by moveSpinner and finishSpinner; the refresh
     * view's height still comes from totalDragDistanceInt.
     */
    public void setDistanceToTriggerSync(int distance) {
        totalDragDistance = distance;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        if (getChildCount() == 0) {
            return;
        }
        if (this.targetView == null) {
            ensureTarget();
        }
        if (this.targetView == null) {
            return;
        }
        final int rWidth = refreshView.getMeasuredWidth();
        final int rHeight = refreshView.getMeasuredHeight();
        final View child = this.targetView;
        final int childLeft = getPaddingLeft();
        // The target sits right below the refresh view's bottom edge; at rest, top -150 plus
        // height 150 puts it at the top padding.
        final int childTop = getPaddingTop() + currentTop + refreshView.getMeasuredHeight();
        final int childWidth = width - getPaddingLeft() - getPaddingRight();
        final int childHeight = height - getPaddingTop() - getPaddingBottom();
        child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        // The header spans from the container top to its measured height, which onMeasure sets to
        // the refresh view's bottom, covering the strip a pull uncovers.
        headerView.layout(childLeft, 0, childLeft + childWidth, headerView.getMeasuredHeight());
        // Centered horizontally at currentTop, so a layout pass keeps the offset set by drags and
        // animations.
        refreshView.layout(width / 2 - rWidth / 2, currentTop, width / 2 + rWidth / 2, currentTop + rHeight);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (targetView == null) {
            ensureTarget();
        }
        if (targetView == null) {
            return;
        }
        targetView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));

        refreshView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(totalDragDistanceInt, MeasureSpec.EXACTLY));

        // Uses the refresh view's top from before this pass, i.e. the bottom edge of its current
        // position.
        headerView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(refreshView.getTop() + refreshView.getMeasuredHeight(), MeasureSpec.EXACTLY));

        // Recomputed on each measure because bringToFront reorders the children.
        refreshViewIndex = -1;
        for (int index = 0; index < getChildCount(); index++) {
            if (getChildAt(index) == refreshView) {
                refreshViewIndex = index;
                break;
            }
        }
    }

    /**
     * A set callback decides alone; otherwise the target is asked whether it can scroll upward,
     * with extra list and scrollY checks before Ice Cream Sandwich.
     */
    public boolean canChildScrollUp() {
        if (childScrollUpCallback != null) {
            return childScrollUpCallback.canChildScrollUp(this, targetView);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (targetView instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) targetView;
                return absListView.getChildCount() > 0
                        && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
                        .getTop() < absListView.getPaddingTop());
            } else {
                return ViewCompat.canScrollVertically(targetView, -1) || targetView.getScrollY() > 0;
            }
        } else {
            return ViewCompat.canScrollVertically(targetView, -1);
        }
    }

    public void setOnChildScrollUpCallback(ChildScrollUpCallback childScrollUpCallback) {
        this.childScrollUpCallback = childScrollUpCallback;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ensureTarget();
        final int action = MotionEventCompat.getActionMasked(ev);
        // A new down clears the ignore flag so the next gesture is handled normally.
        if (ignoreTouches && action == MotionEvent.ACTION_DOWN) {
            ignoreTouches = false;
        }
        if (isEnabled() && !ignoreTouches && !canChildScrollUp() && !refreshing) {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // A touch during the one-second hold cancels the delayed hide, reports the
                    // return as done and snaps the indicator back before tracking the new drag.
                    handler.removeCallbacks(resetRunnable);
                    if (isRefreshDonePending) {
                        if (refreshListener != null) {
                            refreshListener.onReturnedToStart();
                        }
                        isRefreshDonePending = false;
                    }
                    setTargetOffsetTopAndBottom(originalOffsetTop - refreshView.getTop(), true);
                    // Now figure out where the pull started
                    activePointerId = ev.getPointerId(0);
                    isBeingDragged = false;
                    final int initialDownIndex = ev.findPointerIndex(activePointerId);
                    if (initialDownIndex < 0) {
                        return false;
                    }
                    // Drag distance is measured from this Y; startDragging compares each move
                    // against it.
                    initialMotionY = ev.getY(initialDownIndex);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (activePointerId == -1) {
                        Log.e(TAG, "Got ACTION_MOVE event but don't have an active pointer id.");
                        return false;
                    }
                    final int pointerIndex = ev.findPointerIndex(activePointerId);
                    if (pointerIndex < 0) {
                        return false;
                    }
                    // Once the move passes touch slop, isBeingDragged turns true and the return
                    // value below hands the rest of the gesture to onTouchEvent.
                    startDragging(ev.getY(pointerIndex));
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    onSecondaryPointerUp(ev);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    isBeingDragged = false;
                    activePointerId = -1;
                    break;
            }
            return isBeingDragged;
        }
        return false;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean b) {
        // Drops a child's request on pre-Lollipop list targets or on targets without nested
        // scrolling, so a pull can still be intercepted.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && targetView instanceof AbsListView)
                || (targetView != null && !ViewCompat.isNestedScrollingEnabled(targetView))) {
            // Nope.
        } else {
            super.requestDisallowInterceptTouchEvent(b);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);
        if (ignoreTouches) {
            if (action == MotionEvent.ACTION_DOWN) {
                ignoreTouches = false;
            }
        }
        // Same gate as interception: enabled, not ignoring, target at its top, not refreshing.
        if (isEnabled() && !ignoreTouches && !canChildScrollUp() && !refreshing) {
            int pointerIndex;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    activePointerId = ev.getPointerId(0);
                    isBeingDragged = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    pointerIndex = ev.findPointerIndex(activePointerId);
                    if (pointerIndex < 0) {
                        Log.e(TAG, "Got ACTION_MOVE event but have an invalid active pointer id.");
                        return false;
                    }
                    float y = ev.getY(pointerIndex);
                    startDragging(y);
                    if (isBeingDragged) {
                        // Pull distance is half the finger travel past the slop point; e.g.
                        // initialDownY 124 and y 424 give 150.
                        final float overscrollTop = (y - initialDownY) * .5f;
                        if (overscrollTop > 0) {
                            moveSpinner(overscrollTop);
                        } else {
                            return false;
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN: {
                    pointerIndex = MotionEventCompat.getActionIndex(ev);
                    if (pointerIndex < 0) {
                        Log.e(TAG, "Got ACTION_POINTER_DOWN event but have an invalid action index.");
                        return false;
                    }
                    // A newly added finger takes over tracking.
                    activePointerId = ev.getPointerId(pointerIndex);
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP:
                    onSecondaryPointerUp(ev);
                    break;
                case MotionEvent.ACTION_UP:
                    pointerIndex = ev.findPointerIndex(activePointerId);
                    if (pointerIndex < 0) {
                        Log.e(TAG, "Got ACTION_UP event but don't have an active pointer id.");
                        return false;
                    }
                    if (isBeingDragged) {
                        // Decides on the last finger position, halved the same way as during the
                        // drag.
                        final float overScrollTop = (ev.getY(pointerIndex) - initialDownY) * .5f;
                        isBeingDragged = false;
                        finishSpinner(overScrollTop);
                    }
                    activePointerId = -1;
                    return false;
                case MotionEvent.ACTION_CANCEL:
                    return false;
            }

            return true;
        }
        return false;
    }

    /**
     * Starts a drag once the finger is more than touch slop below the down point; initialDownY is
     * set to where the slop ended so the indicator starts from zero instead of jumping.
     */
    private void startDragging(float y) {
        float yDiff = y - initialMotionY;
        if (yDiff > touchSlop && !isBeingDragged) {
            initialDownY = initialMotionY + touchSlop;
            isBeingDragged = true;
        }
    }

    /**
     * Maps a pull to a refresh view top: up to totalDragDistance it moves linearly, beyond that a
     * tension term adds at most slingshotDist more. With all distances 150 and rest at -150, pull
     * 75 gives top -75, pull 150 gives 0, pull 300 gives tension 0.1875, extra 112.5 and top 112,
     * and from pull 450 on the top stays at 150.
     */
    private void moveSpinner(float overscrollTop) {
        float originalDragRatio = Math.min(1f, Math.abs(overscrollTop / totalDragDistance));
        float adjustedPercent = (float) Math.max(originalDragRatio - .4, 0) * 5 / 3;
        float extraOS = Math.abs(overscrollTop) - totalDragDistance;
        // With useEndOffset the travel also spans the resting offset, e.g. 300 instead of 150.
        float slingshotDist = useEndOffset ? refreshOffset - originalOffsetTop
                : refreshOffset;
        float tensionSlingshotFactor = (float) Math.max(0, Math.min(extraOS, slingshotDist * 2)
                / slingshotDist);
        float tensionPercent = (float) ((tensionSlingshotFactor / 4) - Math.pow(
                (tensionSlingshotFactor / 4), 2));
        float extraOffset = tensionPercent * 2 * slingshotDist * 2;

        final int targetY = (int) (slingshotDist * originalDragRatio + extraOffset) + originalOffsetTop;
        refreshView.setVisibility(VISIBLE);

        setTargetOffsetTopAndBottom(targetY - currentTop, true);
    }

    private void finishSpinner(float overscrollTop) {
        // The pull must exceed the threshold strictly: exactly 150 returns to start.
        if (overscrollTop > totalDragDistance) {
            setRefreshingInternal(true, true);
        } else {
            refreshing = false;
            animateToStartOffset(currentTop, null);
        }
    }

    /**
     * Notify the widget that refresh state has changed.
     *
     * @param refreshing Whether or not the view should show refresh progress.
     */
    public void setRefreshing(boolean refreshing) {
        // An external start jumps the indicator to the refresh position without animation and
        // without calling onRefresh; e.g. 150 + (-150) puts its top at 0.
        if (refreshing && !this.refreshing) {
            handler.removeCallbacks(resetRunnable);
            this.refreshing = true;
            int endTarget = 0;
            if (!useEndOffset) {
                endTarget = refreshOffset + originalOffsetTop;
            } else {
                endTarget = refreshOffset;
            }
            setTargetOffsetTopAndBottom(endTarget - currentTop, true);
            notifyOnRefresh = false;
        } else {
            // Covers stopping, and starting while already refreshing, which does nothing.
            setRefreshingInternal(refreshing, false);
        }
    }

    /**
     * No-op when the state is unchanged; starting animates to the refresh position, and stopping
     * with shouldReturnToStart animates to the settle position, after which the delayed hide runs.
     */
    private void setRefreshingInternal(boolean refreshing, boolean notifyBySelf) {
        if (this.refreshing != refreshing) {
            this.notifyOnRefresh = notifyBySelf;
            ensureTarget();
            this.refreshing = refreshing;
            if (this.refreshing) {
                // refreshPositionListener calls onRefresh at the end only when a pull started the
                // refresh (notifyBySelf).
                animateToRefreshOffset(currentTop, refreshPositionListener);
            } else if (shouldReturnToStart) {
                animateToCorrectOffset(currentTop, null);
            } else {
                animateToStartOffset(currentTop, null);
            }
        }
    }

    /**
     * 200 ms decelerating move from startTop to the refresh position; the wrapper forwards start
     * and end to the given listener.
     */
    private void animateToRefreshOffset(int startTop, Animation.AnimationListener listener) {
        fromTop = startTop;
        animateToRefreshPosition.reset();
        animateToRefreshPosition.setDuration(200);
        animateToRefreshPosition.setInterpolator(decelerateInterpolator);
        animateToRefreshPosition.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (listener != null) {
                    listener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
        refreshView.clearAnimation();
        refreshView.startAnimation(animateToRefreshPosition);
    }

    private final Animation animateToRefreshPosition = new Animation() {
        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            int endTarget = 0;
            if (!useEndOffset) {
                // Without the end offset this is 150 - 150 = 0, the same top setRefreshing(true)
                // jumps to.
                endTarget = refreshOffset - Math.abs(originalOffsetTop);
            } else {
                endTarget = refreshOffset;
            }
            final int startTop = fromTop;
            final int targetTop = (int) ((endTarget - startTop) * interpolatedTime) + startTop;
            // Converts the absolute target into an offset relative to the current top.
            int offset = targetTop - refreshView.getTop();
            setTargetOffsetTopAndBottom(offset, false /* requires update */);
        }
    };

    /**
     * Interpolates from fromTop to originalOffsetTop; time 1 lands exactly on the resting top.
     */
    void moveToStartPosition(float interpolatedTime) {
        final int targetTop = fromTop
                + (int) ((originalOffsetTop - fromTop) * interpolatedTime);
        int offset = targetTop - refreshView.getTop();
        setTargetOffsetTopAndBottom(offset, false /* requires update */);
    }

    /**
     * 200 ms return to the resting top; on completion onReturnedToStart is called.
     */
    private void animateToStartOffset(int startTop, Animation.AnimationListener listener) {
        fromTop = startTop;
        animateToStartPosition.reset();
        animateToStartPosition.setDuration(200);
        animateToStartPosition.setInterpolator(decelerateInterpolator);
        animateToStartPosition.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (refreshListener != null) {
                    refreshListener.onReturnedToStart();
                }
            }
        });
        refreshView.clearAnimation();
        refreshView.startAnimation(animateToStartPosition);
    }

    private final Animation animateToStartPosition = new Animation() {
        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            moveToStartPosition(interpolatedTime);
        }
    };

    /**
     * Settle target is originalOffsetTop + slingshotDistance, e.g. -150 + 108 = -42, leaving the
     * bottom 108 px of the refresh view visible.
     */
    void moveToCorrectPosition(float interpolatedTime) {
        final int targetTop = fromTop
                + (int) ((originalOffsetTop + slingshotDistance - fromTop) * interpolatedTime);
        int offset = targetTop - refreshView.getTop();
        setTargetOffsetTopAndBottom(offset, false /* requires update */);
    }

    /**
     * 100 ms move to the settle position; its end starts the one-second hold.
     */
    private void animateToCorrectOffset(int startTop, Animation.AnimationListener listener) {
        fromTop = startTop;
        animateToCorrectPosition.reset();
        animateToCorrectPosition.setDuration(100);
        animateToCorrectPosition.setInterpolator(decelerateInterpolator);
        animateToCorrectPosition.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onRefreshAnimationFinished();
            }
        });
        refreshView.clearAnimation();
        refreshView.startAnimation(animateToCorrectPosition);
    }

    private final Animation animateToCorrectPosition = new Animation() {
        @Override
        public void applyTransformation(float interpolatedTime,
                                        Transformation transformation) {
            moveToCorrectPosition(interpolatedTime);
        }
    };

    private void onRefreshTriggered() {
    }

    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the main looper 1 s after the settle animation; a new down in
            // onInterceptTouchEvent or a setRefreshing(true) cancels it.
            animateToStartOffset(currentTop, null);
            // Cleared so a later down does not report onReturnedToStart a second time.
            isRefreshDonePending = false;
        }
    };
    /**
     * True between reaching the settle position and the delayed hide; a down in that window
     * reports onReturnedToStart itself.
     */
    private boolean isRefreshDonePending = false;

    private void onRefreshAnimationFinished() {
        if (refreshListener != null) {
            // Order matters: report arrival, mark the hold as pending, then schedule the hide.
            refreshListener.onRefreshPositionReached();
        }
        onRefreshTriggered();
        isRefreshDonePending = true;
        //强刷响应完毕后，延迟关闭显示出的下拉视图
        handler.postDelayed(resetRunnable, 1000);
    }

    /**
     * All position changes pass through here: it brings the refresh view to the front, shifts it,
     * refreshes currentTop and reports its bottom edge as the pull distance, e.g. 0 at rest and
     * 150 at the refresh position; animation frames pass false to skip invalidate.
     */
    void setTargetOffsetTopAndBottom(int offset, boolean requiresUpdate) {
        refreshView.bringToFront();
        ViewCompat.offsetTopAndBottom(refreshView, offset);
        currentTop = refreshView.getTop();
        if (refreshListener != null) {
            int height = currentTop + refreshView.getMeasuredHeight();
            refreshListener.onPullDistance(height);
        }
        if (requiresUpdate) {
            invalidate();
        }
    }

    /**
     * When the tracked finger lifts, tracking moves to pointer index 0, or to 1 if index 0 lifted.
     */
    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final int pointerId = ev.getPointerId(pointerIndex);

        if (pointerId == activePointerId) {
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            activePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    /**
     * onPullDistance fires on every position change, onRefresh after a pull-started refresh
     * reaches position, onRefreshPositionReached when the post-refresh settle ends, and
     * onReturnedToStart after the return animation or on a down during the hold.
     */
    public interface OnPullDownRefreshListener {
        void onPullDistance(int distance);

        void onRefresh();

        void onRefreshPositionReached();

        void onReturnedToStart();
    }

    /**
     * Lets the caller decide whether the target can scroll up and so block the pull.
     */
    public interface ChildScrollUpCallback {
        boolean canChildScrollUp(SwipeRefreshLayout parent, View child);
    }

}
