/*
 * Slides a tips bar up to the top edge and then hides its anchor view. The bar's y position goes
 * through the topViewMarginTop getter and setter, which the hide animation drives by name; run
 * lets the controller be used as a Runnable that starts the hide.
 */
package com.dalrira.news.view.helper;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.dalrira.news.anim.SimpleAnimatorListener;
import com.dalrira.news.annotation.KeepClass;

/**
 * 顶部提示条动画
 *
 */

public class TipsAnimController implements Runnable{

    private float topViewMargin;
    private View tipsView;
    private View anchorView;
    private int duration;
    private TimeInterpolator interpolator;
    private ObjectAnimator previousAnimator;
    private Handler handler;
    private ObjectAnimator hideAnimator;
    private int anchorHeight;

    public TipsAnimController(View tipsView, View anchorView, int duration, TimeInterpolator interpolator) {
        this.tipsView = tipsView;
        this.anchorView = anchorView;
        this.duration = duration;
        this.interpolator = interpolator;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * ObjectAnimator finds this getter and the setter below by name through reflection, so
     * renaming either breaks the hide animation.
     */
    @KeepClass
    public float getTopViewMarginTop() {
        return topViewMargin;
    }

    @SuppressLint("AnimatorKeep")
    @KeepClass
    public TipsAnimController setTopViewMarginTop(float topViewMargin) {
        this.topViewMargin = topViewMargin;
        tipsView.setY(topViewMargin);
        return this;
    }

    /**
     * 隐藏动画
     */
    public void startHideAnimation() {
        // Clears everything queued on this main-thread handler, then cancels any running animators
        // so only one hide runs at a time.
        handler.removeCallbacksAndMessages(null);
        if (previousAnimator != null)
            previousAnimator.cancel();
        if (hideAnimator != null) {
            hideAnimator.cancel();
        }
        anchorHeight = anchorView.getMeasuredHeight();
        // With one value given, the animator reads the start from getTopViewMarginTop and moves
        // the bar's y to 0.
        hideAnimator = ObjectAnimator.ofFloat(this, "topViewMarginTop", 0);
        hideAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Also runs when a running hide is cancelled, since cancel ends the animator, so
                // restarting the hide hides the anchor at once.
                anchorView.setVisibility(View.GONE);
            }
        });
        hideAnimator.setDuration(duration).setInterpolator(interpolator);
        hideAnimator.start();
    }


    @Override
    public void run() {
        startHideAnimation();
    }
}
