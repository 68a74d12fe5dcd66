/*
 * Controls the pull-to-refresh header: the constructor inflates the header once and caches its
 * views, and callers switch it between a pull prompt, a refreshing state with a spinning icon, and
 * a result message. While the user pulls, setPullRotation turns the icon by hand; once
 * startLoading runs, the rotation animator owns the icon until stopLoading or a cancel clears
 * loading. Views exist from construction, so every method can touch them at once.
 */
package com.dalrira.news.view.helper;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.news.R;
import com.dalrira.news.utils.ResUtils;

/**
 * 头部刷新控制
 *
 */

public class RefreshHeaderHelper {

    private View headerView;
    private Context context;

    private ViewGroup refreshArea;
    private ImageView refreshImage;
    private TextView refreshText;

    private ViewGroup tipsArea;
    private ImageView tipsImage;
    private TextView tipsText;

    private boolean loading = false;

    private ObjectAnimator rotateAnimator;
    private AnimatorSet animatorSet;

    public RefreshHeaderHelper(Context context) {
        this.context = context;
        // Inflated with no parent, so the root element's layout_ attributes are ignored and the
        // caller must add getView's result to a container itself.
        this.headerView = LayoutInflater.from(context).inflate(R.layout.qk_news_sdk_view_refresh_header, null);

        refreshArea = (ViewGroup) headerView.findViewById(R.id.areaRefresh);
        refreshImage = (ImageView) headerView.findViewById(R.id.imgRefresh);
        refreshText = (TextView) headerView.findViewById(R.id.txtRefresh);

        tipsArea = (ViewGroup) headerView.findViewById(R.id.areaTips);
        tipsImage = (ImageView) headerView.findViewById(R.id.imgTips);
        tipsText = (TextView) headerView.findViewById(R.id.txtTips);
    }

    public View getView(){
        return headerView;
    }

    /**
     * 开始加载动画
     */
    public void startLoading() {
        // The guard relies on loading, which the listener sets only once the animator reports its
        // start.
        if (!loading) {

            animatorSet = new AnimatorSet();
            // Half a turn every 300 ms at constant speed, restarting from 0 each cycle and
            // repeating until cancelled.
            rotateAnimator = ObjectAnimator.ofFloat(refreshImage, "rotation", 0, 180).setDuration(300);
            rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
            rotateAnimator.setInterpolator(new LinearInterpolator());
            rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                }
            });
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
        // Cleared here as well as in the cancel callback, so setPullRotation works again right
        // away even if no animator was running.
        loading = false;
        if (animatorSet != null) {
            try{
                animatorSet.cancel();
                rotateAnimator.cancel();
            }catch (Exception e){}
        }
    }

    /**
     * Ignored while loading so a pull gesture cannot fight the running spin; the value is used
     * directly as degrees, e.g. 90 turns the icon a quarter turn.
     */
    public void setPullRotation(int pullRotation){
        if(!loading)refreshImage.setRotation(pullRotation);
    }

    /**
     * 正在加载控件
     */
    public void showRefreshing(){
        refreshArea.setVisibility(View.VISIBLE);
        tipsArea.setVisibility(View.GONE);
        refreshImage.setImageResource(R.drawable.news_sdk_ic_refresh_loading);
        refreshText.setText(context.getString(R.string.tips_refreshing));
    }

    /**
     * 显示加载结果
     */
    public void showResult(int runRefreshCount){
        refreshArea.setVisibility(View.GONE);
        tipsArea.setVisibility(View.VISIBLE);
        // Codes match the footer: -2 bad network, -1 bad request, 0 no new items, above 0 a
        // success message with the count, e.g. 12 fills the format argument of
        // tips_refresh_success. Values below -2 leave the tips area showing its previous icon and
        // text.
        if (runRefreshCount == -2) {
            tipsImage.setImageResource(R.drawable.news_sdk_ic_refresh_bad_net);
            tipsText.setText(ResUtils.getString(context, R.string.tips_refresh_bad_net));
        }
        if (runRefreshCount == -1) {
            tipsImage.setImageResource(R.drawable.news_sdk_ic_refresh_bad_request);
            tipsText.setText(ResUtils.getString(context,R.string.tips_refresh_bad_request));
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

    /**
     * 下拉刷新控件
     */
    public void showPullToRefresh(){
        refreshArea.setVisibility(View.VISIBLE);
        tipsArea.setVisibility(View.GONE);
        // Resets the icon picture but not its rotation; setPullRotation sets that as the pull goes
        // on.
        refreshImage.setImageResource(R.drawable.news_sdk_ic_refresh_loading);
        refreshText.setText(context.getString(R.string.tips_pull_to_refresh));
    }

}
