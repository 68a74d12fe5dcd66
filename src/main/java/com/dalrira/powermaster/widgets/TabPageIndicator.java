/*
 * Builds a row of equal-width text tabs, one per ViewPager page, titled by the pager's adapter,
 * and draws an underline beneath the current tab. As the pager scrolls, onPageScrolled records the
 * left page and the scroll fraction, blends the colors of that tab and the next between the
 * selected and normal colors, and redraws so the underline slides and stretches between them. Page
 * callbacks are also passed on to an optional outer listener. setViewPager reads the adapter, so
 * it must come after the pager has one, and setTextSize only affects tabs built after it.
 */
package com.dalrira.powermaster.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrira.powermaster.R;

/**
 * @ClassName TabPageIndicator
 * @Description TopBar加载Tab页面
 */
public class TabPageIndicator extends RelativeLayout implements ViewPager.OnPageChangeListener {
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    private LinearLayout mLinearLayout;
    private int mTabCount;
    /**
     * Index of the left page of the pair being scrolled, as reported by onPageScrolled; onDraw
     * places the underline under this tab.
     */
    private int mCurrentPosition;

    //左右内边距
    private int mTabPadding;

    //画笔
    private Paint mSelectLinePaint;
    //选中线宽宽度
    private int mLineMinWidth;
    //线高度
    private int mLineHeight;
    //线距离底部的距离
    private int mLineBotomMargin;
    //正常情况下的文本颜色
    private int mNormalTextColor;
    //选中时的文本颜色
    private int mSelectTextColor;
    private int mTextSize;
    /**
     * Scroll fraction in [0, 1) toward page mCurrentPosition + 1; it drives both the color blend
     * and the underline movement.
     */
    private float mOffset;
    /**
     * Per-channel difference of selected minus normal color, used for blending; setColorData
     * recomputes it whenever either color changes.
     */
    private int mColorRedData;
    private int mColorGreenData;
    private int mColorBlueData;
    private boolean mIsRtl;

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabPageIndicator(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A ViewGroup skips onDraw by default; this turns it on so the underline gets drawn.
        setWillNotDraw(false);
        initView(context);
    }

    private void initView(Context context) {
        mTabPadding = getResources().getDimensionPixelSize(
                R.dimen.tab_indicator_padding);
        mLineMinWidth = getResources().getDimensionPixelSize(
                R.dimen.tab_indicator_min_width);
        mLineHeight = getResources().getDimensionPixelSize(
                R.dimen.tab_indicator_height);
        mLineBotomMargin = getResources().getDimensionPixelSize(
                R.dimen.tab_indicator_bottom_margin);
        mNormalTextColor = getResources().getColor(
                R.color.topbar_normal_text_color);
        mSelectTextColor = getResources().getColor(
                R.color.topbar_select_text_color);
        // Adding 0.5 rounds to the nearest pixel. At density 1.75, 16 sp is 28.0, which gives 28.
        mTextSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getContext()
                .getResources().getDisplayMetrics())+0.5f);
        mColorRedData = Color.red(mSelectTextColor) - Color.red(mNormalTextColor);
        mColorGreenData = Color.green(mSelectTextColor) - Color.green(mNormalTextColor);
        mColorBlueData = Color.blue(mSelectTextColor) - Color.blue(mNormalTextColor);

        //设置画笔
        mSelectLinePaint = new Paint();
        mSelectLinePaint.setAntiAlias(true);

        mLinearLayout = new LinearLayout(context);
        mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mLinearLayout.setLayoutParams(params);
        mLinearLayout.setGravity(Gravity.CENTER_VERTICAL);

        this.addView(mLinearLayout);

    }

    public void setViewPager(ViewPager viewPager) {
        this.mViewPager = viewPager;
        if (this.mViewPager != null) {
            mViewPager.addOnPageChangeListener(this);
        }
        // Reads the pager's adapter for count and titles, so a pager with its adapter must be
        // passed here.
        initTabView();
    }

    public void setHorizontalPadding(int horizontalPadding) {
        // Read when tabs are rebuilt and on every underline draw, so call it before setViewPager.
        this.mTabPadding = horizontalPadding;
    }

    private void initTabView() {
        mLinearLayout.removeAllViews();
        Configuration config = getResources().getConfiguration();
        // Records the RTL direction, which onDraw uses to change how the two underline edges
        // advance.
        mIsRtl = config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        PagerAdapter adapter = mViewPager.getAdapter();
        mTabCount = adapter.getCount();
        mLinearLayout.setPadding(mTabPadding, 0, mTabPadding, 0);
        for (int i = 0; i < mTabCount; i++) {
            CharSequence title = adapter.getPageTitle(i);
            addTabView(title, i);
        }
    }

    private void addTabView(CharSequence title, final int position) {
        TextView textView = new TextView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        params.weight = 1;// 每个tab权重相同，平分宽度
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER);
        // Size is given in pixels, already converted from sp in initView or as passed to
        // setTextSize.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        textView.setText(title);
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 repeats the marquee without end; it scrolls only while the view is selected, which
        // the color code sets on the active tab.
        textView.setMarqueeRepeatLimit(-1);
        textView.setTextColor(mNormalTextColor);
        textView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicking only moves the pager; the indicator then updates through the scroll
                // callbacks.
                mViewPager.setCurrentItem(position);
            }
        });
        // Children are added at their page index, so child i matches page i, which the color and
        // underline code rely on.
        mLinearLayout.addView(textView, position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        //转发给外部设置的监听器
        if(mOnPageChangeListener != null){
            mOnPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener
                    .onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
        mCurrentPosition = position;
        // Both values are kept for onDraw, which the invalidate below schedules.
        mOffset = positionOffset;
        animationTabColor();
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        //转发给外部设置的监听器
        if (mOnPageChangeListener != null) {
            // Only forwarded; colors and underline are updated from onPageScrolled alone.
            mOnPageChangeListener.onPageSelected(position);
        }
    }

    private void animationTabColor() {
        // Any tab but the last has a right neighbour to blend with.
        if (mCurrentPosition < mTabCount - 1) {
            // Tabs outside the pair go back to normal, as a jump over several pages may skip the
            // callbacks that would have turned them back.
            for (int position = 0; position < mTabCount; position++) {
                if (position != mCurrentPosition && position != mCurrentPosition + 1) {
                    TextView tabText = (TextView) mLinearLayout.getChildAt(position);
                    tabText.setTextColor(mNormalTextColor);
                    tabText.setSelected(false);
                }
            }
            View tabLeft = mLinearLayout.getChildAt(mCurrentPosition);
            if (tabLeft instanceof TextView) {
                // The left tab fades from selected at offset 0 toward normal at 1, and the right
                // tab does the reverse. Example: selected red 200, normal red 100, offset 0.25
                // gives left red 175 and right red 125. The left tab stays marked selected and the
                // right one unselected, whatever the offset.
                setSelectingTextColor((TextView) tabLeft, mOffset, 255);
            }
            View tabRight = mLinearLayout.getChildAt(mCurrentPosition + 1);
            if (tabRight instanceof TextView) {
                setUnselectingTextColor((TextView) tabRight, mOffset, 255);
            }
        } else {
            // On the last page there is no neighbour, so only the current tab gets the full
            // selected color.
            for (int position = 0; position < mTabCount; position++) {
                TextView tabText = (TextView) mLinearLayout
                        .getChildAt(position);
                if (position != mCurrentPosition) {
                    tabText.setTextColor(mNormalTextColor);
                    tabText.setSelected(false);
                } else {
                    tabText.setTextColor(mSelectTextColor);
                    tabText.setSelected(true);
                }
            }
        }
    }

    //mOffset从0-1渐变
    public void setSelectingTextColor(TextView tabText, float offset, int alpha) {
        // Each channel runs from the selected value at offset 0 to the normal value at offset 1;
        // the int cast truncates each channel's step toward zero.
        tabText.setTextColor(Color.argb(alpha, Color.red(mSelectTextColor)-(int) (mColorRedData * offset), Color.green(mSelectTextColor)-(int) (mColorGreenData * offset), Color.blue(mSelectTextColor)-(int) (mColorBlueData * offset)));
        tabText.setSelected(true);
    }

    //mOffset从1-0渐变
    public void setUnselectingTextColor(TextView tabText, float offset, int alpha) {
        // Mirror of setSelectingTextColor: normal color at offset 0, selected color at offset 1.
        tabText.setTextColor(Color.argb(alpha, Color.red(mNormalTextColor)+(int) (mColorRedData * offset), Color.green(mNormalTextColor)+(int) (mColorGreenData * offset), Color.blue(mNormalTextColor)+(int) (mColorBlueData * offset)));
        tabText.setSelected(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With no tabs there is no child to place the line under, so nothing is drawn.
        if (mTabCount == 0) {
            return;
        }
        mSelectLinePaint.setColor(mSelectTextColor);
        View currentTab = mLinearLayout.getChildAt(mCurrentPosition);
        // 下划线在tab内居中
        int linebetweenWidth = (mLinearLayout.getMeasuredWidth() - mTabPadding
                - mTabPadding) / mTabCount;
        float lineCenterX = (linebetweenWidth - mLineMinWidth) / 2;
        float lineLeftX = currentTab.getLeft() + lineCenterX;
        float lineRightX = currentTab.getLeft()
                + (linebetweenWidth + mLineMinWidth) / 2;
        if (mOffset > 0f && mCurrentPosition < (mTabCount - 1)) {
            View nextTab = mLinearLayout.getChildAt(mCurrentPosition + 1);

            //下一个tab移动的距离（left-left）
            float nextDiff = nextTab.getLeft() - currentTab.getLeft();

            float nextPosition = mIsRtl ? (1f - mOffset) : mOffset;
            // The left edge moves by offset squared and the right edge by offset, so the right
            // edge leads, the line stretches, and both meet at offset 1. Example: offset 0.5, diff
            // 250: left +62.5, right +125, width 122.5. In RTL the left edge uses 1 - (1 -
            // offset)^2 and the right uses offset, so the left edge leads instead.
            lineLeftX += (mIsRtl ? 1f - nextPosition * nextPosition : nextPosition * nextPosition) * nextDiff;
            lineRightX += (mIsRtl ? 1f - nextPosition : nextPosition) * nextDiff;

        }
        // The bar is mLineHeight tall and sits mLineBotomMargin above the view's bottom.
        canvas.drawRect(
                        lineLeftX,
                        getMeasuredHeight() - mLineHeight-mLineBotomMargin,
                        lineRightX,
                        getMeasuredHeight()-mLineBotomMargin, mSelectLinePaint);
    }

    public void setTextSize(int size) {
        // Applied only to tabs created by a later setViewPager.
        this.mTextSize = size;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listner) {
        this.mOnPageChangeListener = listner;
    }

    public void setLineBotomMargin(int line_botom_magin) {
        this.mLineBotomMargin = line_botom_magin;
    }

    public void setLineMinWidth(int width) {
        this.mLineMinWidth = width;
    }

    public void setLineHeight(int height) {
        this.mLineHeight = height;
    }

    public void setNormalTextColor(int normalColor) {
        this.mNormalTextColor = normalColor;
        // Keeps the blend deltas in step; existing tab colors change only at the next scroll
        // callback.
        setColorData();
    }

    public void setSelectTextColor(int selectColor) {
        this.mSelectTextColor = selectColor;
        setColorData();
    }

    private void setColorData() {
        mColorRedData = Color.red(mSelectTextColor) - Color.red(mNormalTextColor);
        mColorGreenData = Color.green(mSelectTextColor) - Color.green(mNormalTextColor);
        mColorBlueData = Color.blue(mSelectTextColor) - Color.blue(mNormalTextColor);
    }
}
