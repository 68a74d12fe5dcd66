/*
 * A LinearLayout for feed ads that lays out its children exactly like its parent class, except
 * that each attach to a window writes an error-level log entry tagged with the class's simple
 * name.
 */
package com.dalrira.news.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dalrira.news.utils.Logger;

/**
 * 信息流广告容器
 */
public class AdContainer extends LinearLayout {

    public AdContainer(Context context) {
        this(context, null);
    }

    public AdContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.logErrorWithTag(AdContainer.class.getSimpleName(), "onAttachedToWindow");
    }
}
