/*
 * A full-area error panel: the constructor inflates an icon and a reason text into this
 * FrameLayout, the two show methods make it visible, focus it and fill both views for either a
 * network failure or a failed request, and hide removes it from layout. A tap anywhere on the
 * panel is forwarded to the retry listener, if one is set.
 */
package com.dalrira.news.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.news.R;
import com.dalrira.news.utils.ResUtils;
import com.dalrira.news.utils.Logger;

/**
 * 新闻可供错误异常处理视图
 */
public class NewsErrorView extends FrameLayout {
    private ImageView iconView;
    private TextView reasonView;

    private OnRetryListener retryListener;

    public NewsErrorView(Context context) {
        this(context, null);
    }

    public NewsErrorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewsErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.qk_news_sdk_layout_area_error, this);
        initViews();
    }

    private void initViews() {
        iconView = (ImageView) findViewById(R.id.imgIcon);
        reasonView = (TextView) findViewById(R.id.txtReason);
        // The click listener sits on the panel itself, so tapping the icon, the text or empty
        // space all retry; with no listener set the tap is only logged.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebug("NewsErrorView onClick");
                if (retryListener != null) {
                    retryListener.onRetry();
                }
            }
        });
    }

    public void showBadNetwork() {
        setVisibility(VISIBLE);
        requestFocus();
        reasonView.setText(ResUtils.getString(getContext(), R.string.tips_error_bad_net));
        iconView.setImageResource(R.drawable.news_sdk_icon_bad_net);
    }

    public void showBadRequest() {
        setVisibility(VISIBLE);
        requestFocus();
        reasonView.setText(ResUtils.getString(getContext(), R.string.tips_error_bad_request));
        iconView.setImageResource(R.drawable.news_sdk_icon_request_failed);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * Returns this so the listener can be set in the same expression that obtains the view;
     * passing null makes taps log-only.
     */
    public NewsErrorView setOnRetryListener(OnRetryListener retryListener) {
        this.retryListener = retryListener;
        return this;
    }

    public interface OnRetryListener {
        void onRetry();
    }
}
