/*
 * A FrameLayout that inflates the induction_pager_view layout into itself when constructed and
 * keeps references to its title, description and illustration views. The three setters fill those
 * views from resource ids.
 */
package com.dalrira.powermaster.induction;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.powermaster.R;

/**
 * The view will be displayed in the ViewPager
 */
public class PagerView extends FrameLayout {
    private TextView mTipContent;
    private TextView mTipTitle;
    private ImageView mIllustrationImage;
    /**
     * The one- and two-argument constructors chain to the three-argument one, so every
     * construction path inflates the layout and looks up the views.
     */
    public PagerView(Context context) {
        this(context, null);
    }

    public PagerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.induction_pager_view, this);
        mTipContent = (TextView)findViewById(R.id.tips_desc);
        mTipTitle = (TextView)findViewById(R.id.tips_title);
        mIllustrationImage = (ImageView)findViewById(R.id.illustration_image);
    }

    public void setTipContent(int resId) {
        mTipContent.setText(resId);
    }

    public void setIllustrationImage(int resId) {
        mIllustrationImage.setImageResource(resId);
    }

    public void setTipTitle(int resId) {
        mTipTitle.setText(resId);
    }
}
