/*
 * Draws a stream of green text items that rise from the bottom of the view, shrinking and fading
 * as they go. Each updateProgress call appends an item at the next column position, wrapping to
 * the start margin near the screen edge. It also starts one shared 2-second animator, repeating
 * without end, that sweeps mRatio from 1 to 0. An item's height comes from how far mRatio has
 * moved since its birth. Once an item reaches 20 px from the top it is marked done and no longer
 * drawn. stopAnimation ends the animator, and drawing stops until the next update.
 */
package com.dalrira.powermaster.widgets;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dalrira.powermaster.R;

import java.util.ArrayList;

public class ExtendTimeView extends View {
    private Paint mTextPaint;
    private ArrayList<Item> mTextList = new ArrayList<>();
    private float mTextSize;
    private int mColumnCount;
    private int mTextLength;
    private int mStartMargin;
    /**
     * Current animator value, falling from 1 to 0 in each 2 s cycle; each new item stores it as
     * its birth point.
     */
    private float mRatio = 1f;
    /**
     * Bottom baseline, taken from the view height on the first draw and kept afterwards.
     */
    private int mTextY;
    private ValueAnimator mValueAnimator;
    private boolean mStart;
    private int mScreenWidth;

    public ExtendTimeView(Context context) {
        super(context);
        init();
    }

    public ExtendTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExtendTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mTextPaint = new Paint();
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(Color.parseColor("#FF08CA4B"));
        mTextPaint.setAntiAlias(true);
        mTextSize = getResources().getDimensionPixelSize(R.dimen.extend_time_text_size);
        mTextPaint.setTextSize(mTextSize);
        mStartMargin = getResources().getDimensionPixelSize(R.dimen.charge_info_start_margin);
    }

    public void updateProgress(String string, int leftTime) {
        Item item = new Item();
        item.text = string;
        // Split point for drawing: the first (digit count of leftTime + 1) characters form the
        // head, and the rest is drawn at half size. For example, leftTime 15 gives index 3.
        item.index = String.valueOf(leftTime).length() + 1;
        item.bornRatio = mRatio;
        int index = mTextList.size();
        // The first text's measured width becomes the column width for every later item.
        if (mTextLength == 0) {
            mTextLength = getTextLength(string);
        }
        item.posX = mStartMargin + mTextLength * index;

        // wrap back to the start margin once an item would reach the screen edge
        if (item.posX + mTextLength >= mScreenWidth) {
            item.posX = mStartMargin;
            // The first wrap stores the column count, and later items reuse the columns modulo
            // it; with mColumnCount 4, item 6 lands in column 2.
            if (mColumnCount > 0) {
                item.posX += (index % mColumnCount) * mTextLength;
            } else {
                mColumnCount = index;
            }
        }
        mTextList.add(item);
        startAnimation();
    }

    private void startAnimation() {
        if (!mStart) {
            mStart = true;
            // Started only once; later items join the running cycle with their own birth ratio.
            ValueAnimator valueAnimator = ObjectAnimator.ofFloat(1, 0);
            valueAnimator.setDurationScale(1);
            valueAnimator.setDuration(2000);
            valueAnimator.setInterpolator(null);
            valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mRatio = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            mValueAnimator = valueAnimator;
            valueAnimator.start();
        }
    }

    public void stopAnimation() {
        if (mValueAnimator != null) {
            // Cleared so that the next updateProgress starts the animator again.
            mStart = false;
            mValueAnimator.end();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mStart) {
            drawText(canvas);
        }
    }

    private void drawText(Canvas canvas) {
        if (mTextY == 0) {
            mTextY = getHeight();
        }
        for (int i = 0; i < mTextList.size(); i++) {
            Item item = mTextList.get(i);
            if (!item.done) {
                float factor;
                // factor falls from 1 at birth to 0 one full cycle later, across the animator's
                // restart. For an item born at 0.5, ratio 0.2 gives 1 - 0.3 = 0.7, and after the
                // restart ratio 0.8 gives 0.3.
                float offset = item.bornRatio - mRatio;
                if (offset >= 0) {
                    factor = 1 - offset;
                } else {
                    factor = -offset;
                }
                float y = factor * mTextY;

                // The item is still drawn on the frame it reaches 20 px, then skipped on every
                // later frame.
                if (y <= 20) {
                    item.done = true;
                }

                String text = item.text;
                float scaledTextSize = mTextSize * factor;
                // Text size shrinks with factor but never below half the base size, while alpha
                // falls all the way to 0.
                scaledTextSize = scaledTextSize < mTextSize / 2 ? mTextSize / 2 : scaledTextSize;
                mTextPaint.setTextSize(scaledTextSize);
                mTextPaint.setAlpha((int) (255 * factor));

                CharSequence csq = text.subSequence(0, item.index);
                canvas.drawText(csq, 0, csq.length(), item.posX, y, mTextPaint);
                int length = getTextLength(csq);
                // The tail is drawn at half the head's size, starting right after the head's
                // measured width.
                mTextPaint.setTextSize(scaledTextSize / 2);
                csq = text.subSequence(item.index, text.length());
                canvas.drawText(csq, 0, csq.length(), item.posX + length, y, mTextPaint);
            }
        }
    }

    private int getTextLength(CharSequence csq) {
        // Rounds the measured width to the nearest pixel.
        return (int) (mTextPaint.measureText(csq.toString()) + 0.5f);
    }


    private static class Item {
        String text;
        float posX;
        float bornRatio;
        boolean done;
        int index;
    }
}
