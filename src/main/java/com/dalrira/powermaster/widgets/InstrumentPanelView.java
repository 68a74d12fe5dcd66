/*
 * Draws 27 radial ticks around the view's center and lights the first of them in a
 * green-to-amber-to-red ramp according to a temperature. The tick colors are built once at
 * construction. onDraw lights every tick whose index is below mNowScale. setTemperature sets
 * mNowScale directly, while startRotateAnimation counts it up from zero and mirrors the count in a
 * caller's TextView.
 */
package com.dalrira.powermaster.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class InstrumentPanelView extends View {

    private static final int SCALE_COUNT = 27;// 总共刻度
    /**
     * Clockwise canvas rotation that puts tick 0 at 140 degrees (lower left) and the last tick at
     * 400, that is 40 degrees (lower right), so the gap falls at the bottom.
     */
    private static final int ROTATE_DEGREE = 140;
    private Paint mPaint;
    private int mOutRadius, mInRadius;
    private int mNowScale = 0;
    /**
     * Ten degrees in radians; the 27 ticks make 26 steps and so span 260 degrees.
     */
    private static final double DEGREE = 0.17453292519943295;// 弧度
    private static final int SCALE_BACKGROUND_COLOR = 0xffe8e8e8;
    private static final int SCALE_COLOR_ONE = 0xff1af45f;
    private static final int SCALE_COLOR_TWO = 0xffffb100;
    private static final int SCALE_COLOR_THREE = 0xffff2e2e;
    private static final int SCALE_WEIGHT = 2;
    private int temperature;
    int[] colors = new int[SCALE_COUNT];

    public InstrumentPanelView(Context context) {
        super(context);
        initPaint();
    }

    public InstrumentPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public InstrumentPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        ArgbEvaluator evaluator = new ArgbEvaluator();
        for (int i = 0; i < SCALE_COUNT; i++) {
            // Ticks 0 to 13 blend the first two colors and ticks 14 to 26 blend the last two. Tick
            // 13 gives 28/27, clamped to 1, which is exactly the second color; tick 14 gives 30/27
            // minus 1, about 0.11; tick 26 gives exactly 2, which maps to 1, the third color.
            float fraction = (i + 1) / (float) SCALE_COUNT * SCALE_WEIGHT;
            if (i <= ((SCALE_COUNT - 1) / SCALE_WEIGHT)) {
                colors[i] = (int) evaluator.evaluate(fraction > 1 ? 1 : fraction, SCALE_COLOR_ONE, SCALE_COLOR_TWO);
            } else {
                colors[i] = (int) evaluator.evaluate(fraction > 2 ? 1 : fraction - 1, SCALE_COLOR_TWO, SCALE_COLOR_THREE);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // Radii are computed only while either one is zero, so the sizes from the first nonzero
        // draw stay fixed. A 300 by 400 canvas gives an outer radius of 150, an inner radius of
        // 125 and a stroke of 6.
        if (mOutRadius == 0 || mInRadius == 0) {
            mOutRadius = width < height ? width / 2 : height / 2;
            mInRadius = mOutRadius * 5 / 6;
            int scaleWeight = (mOutRadius - mInRadius) / 4;
            mPaint.setStrokeWidth(scaleWeight);
        }
        canvas.translate(width / 2, height / 2);
        canvas.rotate(ROTATE_DEGREE);
        for (int i = 0; i < SCALE_COUNT; i++) {
            if (mNowScale >= i + 1) {
                mPaint.setColor(colors[i]);
            } else {
                mPaint.setColor(SCALE_BACKGROUND_COLOR);
            }
            double y2 = Math.sin(DEGREE * i);
            double x2 = Math.cos(DEGREE * i);
            canvas.drawLine((float) (x2 * mOutRadius), (float) (y2 * mOutRadius), (float) (x2 * mInRadius), (float) (y2 * mInRadius), mPaint);
        }
    }

    public void setTemperature(int temperature) {
        if (this.temperature != temperature) {
            this.temperature = temperature;
            // Each tick stands for two units, using integer division: 31 lights 15 ticks, and any
            // value from 54 up lights all 27.
            this.mNowScale = this.temperature / 2;
            postInvalidate();
        }
    }

    public void startRotateAnimation(int timeMs, final TextView textView) {
        mNowScale = 0;
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, temperature / 2);
        valueAnimator.setDuration(timeMs);
        valueAnimator.setInterpolator(null);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mNowScale = (Integer) animation.getAnimatedValue();
                // Shows the tick count doubled, so an odd temperature such as 31 reads 30 until
                // onAnimationEnd writes the exact value.
                textView.setText(String.valueOf(mNowScale * 2));
                postInvalidate();
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                textView.setText(String.valueOf(temperature));
                super.onAnimationEnd(animation);
            }
        });
        valueAnimator.start();
    }
}
