/*
 * Drives the footer shown while more news loads: createView inflates and caches the footer views,
 * startLoading swaps in the loading text and spins the icon, stopLoading cancels the spin, and
 * showResult replaces the spinner with a status icon and message. startLoading may be called
 * before createView; the request is recorded and createView replays it once the views exist.
 * startLoading, showLoadingState and showResult check attached first, so calls before createView
 * change nothing on screen.
 */
package com.dalrira.news.view.helper;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.news.R;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.ResUtils;

/**
 * 底部刷新提示控制
 *
 */

public class RefreshFooterHelper {

    private View footerView;
    private Context context;

    private ViewGroup refreshArea;
    private ImageView refreshImage;
    private TextView refreshText;

    private ViewGroup tipsArea;
    private ImageView tipsImage;
    private TextView tipsText;

    /**
     * attached turns true once createView has inflated the views; loading tracks whether the spin
     * is running and is set by the animator listener; pendingStart remembers a start request until
     * stopLoading clears it.
     */
    private boolean attached = false;
    private boolean loading = false;
    private boolean pendingStart = false;

    private ObjectAnimator rotateAnimator;
    private AnimatorSet animatorSet;

    public RefreshFooterHelper(Context context) {
        this.context = context;
    }

    public View createView(ViewGroup parent) {

        footerView = LayoutInflater.from(context).inflate(R.layout.qk_news_sdk_view_refresh_footer, parent, false);

        refreshArea = (ViewGroup) footerView.findViewById(R.id.areaRefresh);
        refreshImage = (ImageView) footerView.findViewById(R.id.imgRefresh);
        refreshText = (TextView) footerView.findViewById(R.id.txtRefresh);

        tipsArea = (ViewGroup) footerView.findViewById(R.id.areaTips);
        tipsImage = (ImageView) footerView.findViewById(R.id.imgTips);
        tipsText = (TextView) footerView.findViewById(R.id.txtTips);

        attached = true;

        // Replays a startLoading call that came in before the views existed.
        if (pendingStart) {
            startLoading();
        }

        return footerView;
    }

    /**
     * 开始加载信息
     */
    public void startLoading() {
        // Set before the check so a call made before createView is kept; it also stays true after
        // a start, so another createView call restarts the spin unless stopLoading ran first.
        pendingStart = true;
        if (attached&&!loading) {
            Logger.logDebug("RefreshFooter  startLoading");
            showLoadingState();
            animatorSet = new AnimatorSet();
            // Turns the icon from 0 to 180 degrees in 300 ms at a steady rate, then jumps back to
            // 0 and repeats until cancelled.
            rotateAnimator = ObjectAnimator.ofFloat(refreshImage, "rotation", 0, 180).setDuration(300);
            rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
            rotateAnimator.setInterpolator(new LinearInterpolator());
            rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            rotateAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    loading = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    loading = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    loading = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            animatorSet.playTogether(rotateAnimator);

            try {
                rotateAnimator.start();
            } catch (Exception e ){}
        }
    }

    /**
     * 停止加载动画
     */
    public void stopLoading(){
        Logger.logDebug("RefreshFooter  stopLoading");
        // Clearing both flags means a later createView will not restart the spin and the next
        // startLoading can build a new animator.
        loading = false;
        pendingStart = false;
        if (animatorSet != null) {
            Logger.logDebug("RefreshFooter  objectAnimator onCancel");
            try{
                animatorSet.cancel();
                rotateAnimator.cancel();
            }catch (Exception e){}
        }
    }


    public void showLoadingState(){
        if(attached) {
            refreshArea.setVisibility(View.VISIBLE);
            tipsArea.setVisibility(View.GONE);
            refreshImage.setImageResource(R.drawable.news_sdk_ic_refresh_loading);
            refreshText.setText(context.getString(R.string.tips_refreshing2));
        }
    }

    public void showResult(int runRefreshCount){
        if(attached) {
            refreshArea.setVisibility(View.GONE);
            tipsArea.setVisibility(View.VISIBLE);
            // Codes: -2 bad network, -1 bad request, 0 no new items, and a positive count is
            // formatted into the success message, e.g. 5 fills the argument of
            // tips_refresh_success. Any other negative value shows the tips area with its previous
            // icon and text.
            if (runRefreshCount == -2) {
                tipsImage.setImageResource(R.drawable.news_sdk_ic_refresh_bad_net);
                tipsText.setText(ResUtils.getString(context, R.string.tips_refresh_bad_net));
            }
            if (runRefreshCount == -1) {
                tipsImage.setImageResource(R.drawable.news_sdk_ic_refresh_bad_request);
                tipsText.setText(ResUtils.getString(context, R.string.tips_refresh_bad_request));
            }
            if (runRefreshCount == 0) {
                tipsImage.setImageResource(R.drawable.news_sdk_ic_refresh_bad_net);
                tipsText.setText(ResUtils.getString(context, R.string.tips_no_new_news));
            }
            if (runRefreshCount > 0) {
                tipsImage.setImageResource(R.drawable.news_sdk_ic_refresh_success);
                tipsText.setText(ResUtils.getString(context, R.string.tips_refresh_success, runRefreshCount));
            }
        }
    }
}
