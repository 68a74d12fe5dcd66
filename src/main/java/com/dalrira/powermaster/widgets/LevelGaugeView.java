/*
 * Draws a circular gauge of 100 ticks, one per percent, bounded by two stroked circles and
 * surrounded by two gradient-shaded outer arcs and two solid inner arcs, all centered in the view.
 * Sizes come once from the canvas's shorter side. The setters and initGaugeView replace only the
 * colors and shader that onDraw reads. startAnimation runs two animators of equal duration: one
 * counts tempLevel up to level, lighting ticks and updating a caller's TextView, and the other
 * spins the inner arcs one way and the outer arcs the other. stopAnimation cancels both.
 */
package com.dalrira.powermaster.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.dalrira.powermaster.utils.Utils;

/**
 * 仪表盘控件实现
 */

public class LevelGaugeView extends View {

    private Context mContext;
    private static final int ROTATE_DEGREE = -90;
    /**
     * 3.6 degrees per tick, so 100 ticks fill the whole circle.
     */
    private static final float DEGREE = 360 / 100F;    //角度
    private int innerDegree1 = -275;   //内层第一个圆弧的起始角度
    private int innerDegree2 = -75;    //内层第二个圆弧的起始角度
    /**
     * The Temp fields keep the base angles. Each spin frame recomputes the drawn angles from them,
     * so every run of startAnimation begins from the same positions.
     */
    private int innerTemp1 = -275;     //记录内层第一个圆弧的起始角度
    private int innerTemp2 = -75;      //记录内层第二个圆弧的起始角度
    private int outerDegree1 = -100;   //外层第一个圆弧的起始角度
    private int outerDegree2 = -250;   //外层第二个圆弧的起始角度
    private int outerTemp1 = -100;     //记录外层第一个圆弧的起始角度
    private int outerTemp2 = -250;     //记录外层第二个圆弧的起始角度
    private Paint mDashPaint; //小刻度画笔对象
    private Paint mArcPaint;  //圆弧画笔对象
    private Paint mCirclePaint;  //圆画笔对象
    /**
     * These default widths are replaced in initPaint by 1, 2 and 7 dp converted to pixels.
     */
    private int circleEdgeWidth = 3;   //圆边框宽度
    private int outerArcWidth = 6;     //外层圆弧宽度
    private int innerArcWidth = 21;    //内层圆弧宽度
    private float innerCircleRadius;
    private float innerArcRadius;
    private float innerEdgeRadius;
    private float outerArcRadius;
    private float outerEdgeRadius;
    private int mOuterDiameter;
    private int frontDashColor = Color.parseColor("#05D8FF");
    private int backDashColor = Color.parseColor("#1B2224");
    private int innerCircleColor = Color.parseColor("#587173");
    private int innerArcColor = Color.parseColor("#0061C1");
    private int outerArcStColor = Color.parseColor("#1200FF");
    private int outerArcEdColor = Color.parseColor("#8500FF");
    private boolean needWhiteColor = true;
    private SweepGradient sweepGradient;
    private int level;
    /**
     * This is the tick count onDraw lights. Only the level animator writes it, so setBatteryLevel
     * alone leaves the lit ticks unchanged.
     */
    private int tempLevel;
    private RectF mOuterRect;
    private RectF mInnerRect;

    private DecelerateInterpolator mInterpolator;
    private ValueAnimator levelAnimator;
    private ValueAnimator degreeAnimator;

    public LevelGaugeView(Context context) {
        super(context);
        initPaint(context);
    }

    public LevelGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public LevelGaugeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    /**
     * The color setters do not request a redraw, so their colors show on the next draw;
     * initGaugeView sets the colors and redraws at once.
     */
    public void setFrontDashColor(int frontDashColor) {
        this.frontDashColor = frontDashColor;
    }

    public void setBackDashColor(int backDashColor) {
        this.backDashColor = backDashColor;
    }

    public void setInnerCircleColor(int innerCircleColor) {
        this.innerCircleColor = innerCircleColor;
    }

    public void setInnerArcColor(int innerArcColor) {
        this.innerArcColor = innerArcColor;
    }

    public void setOuterArcShade(SweepGradient sweepGradient) {
        this.sweepGradient = sweepGradient;
    }

    public void setNeedWhiteColor(boolean needWhiteColor) {
        this.needWhiteColor = needWhiteColor;
    }

    private void initPaint(Context context) {
        this.mContext = context;
        mInterpolator = new DecelerateInterpolator();
        sweepGradient = createSweepShade(outerArcStColor, outerArcEdColor);
        circleEdgeWidth = dip2px(context, 1);
        outerArcWidth = dip2px(context, 2);
        innerArcWidth = dip2px(context, 7);
        mDashPaint = new Paint();
        mDashPaint.setStyle(Paint.Style.FILL);// 实心模式
        mDashPaint.setAntiAlias(true);// 锯齿
        mDashPaint.setDither(true);// 防抖动
        mCirclePaint = new Paint();
        mCirclePaint.setStyle(Paint.Style.STROKE);// 空心模式
        mCirclePaint.setColor(backDashColor);
        mCirclePaint.setAntiAlias(true);// 锯齿
        mCirclePaint.setDither(true);// 防抖动
        mCirclePaint.setStrokeWidth(circleEdgeWidth);
        mArcPaint = new Paint();
        mArcPaint.setStyle(Paint.Style.STROKE);// 空心模式
        mArcPaint.setAntiAlias(true);// 锯齿
        mArcPaint.setDither(true);// 防抖动
        mArcPaint.setStrokeWidth(outerArcWidth);
    }

    private SweepGradient createSweepShade(int color1, int color2) {
        Matrix matrix = new Matrix();
        // The gradient is centered on (0, 0) because onDraw translates the canvas to the view
        // center first. Its colors run second, first, second around the circle, so the ends meet
        // without a seam, and the matrix turns the pattern 35 degrees counter-clockwise.
        matrix.setRotate(-35);
        SweepGradient shade = new SweepGradient(0, 0,
                new int[] {color2, color1, color2}, null);
        shade.setLocalMatrix(matrix);
        return shade;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // Radii are fixed fractions of the shorter side, computed while either edge radius is
        // zero. For a 312-pixel side the outer arc radius is about 144, the tick ring runs from
        // about 132 down to 110, and the inner arc radius is about 96.7.
        if (outerEdgeRadius == 0 || innerEdgeRadius == 0) {
            mOuterDiameter = width < height ? width : height;
            outerArcRadius = mOuterDiameter * 0.4615f;
            outerEdgeRadius = mOuterDiameter * 0.4231f;
            innerEdgeRadius = mOuterDiameter * 0.3526f;
            innerArcRadius = mOuterDiameter * 0.31f;
            innerCircleRadius = mOuterDiameter * 0.3076f;
            // Half the circumference divided by 100 gives each tick half of its 3.6-degree slice,
            // leaving an equal gap; an outer edge radius of 132 gives about 4.1 pixels.
            float dashWidth = (float) (Math.PI * outerEdgeRadius / 100);
            mDashPaint.setStrokeWidth(dashWidth);
            mOuterRect = new RectF(-outerArcRadius, -outerArcRadius, outerArcRadius, outerArcRadius);
            mInnerRect = new RectF(-innerArcRadius, -innerArcRadius, innerArcRadius, innerArcRadius);
        }
        canvas.translate(width / 2, height / 2);
        // mArcPaint serves both arc pairs, so width and shader are set again on every draw; the
        // shader must be cleared before the inner arcs, or they would take the gradient instead of
        // innerArcColor.
        mArcPaint.setStrokeWidth(outerArcWidth);
        mArcPaint.setShader(sweepGradient);
        canvas.drawArc(mOuterRect, outerDegree1, 100, false, mArcPaint);
        canvas.drawArc(mOuterRect, outerDegree2, 80, false, mArcPaint);
        // backDashColor also strokes the two circles that bound the tick ring.
        mCirclePaint.setColor(backDashColor);
        canvas.drawCircle(0, 0, outerEdgeRadius, mCirclePaint);
        canvas.drawCircle(0, 0, innerEdgeRadius, mCirclePaint);
        mCirclePaint.setColor(innerCircleColor);
        canvas.drawCircle(0, 0, innerCircleRadius, mCirclePaint);
        mArcPaint.setStrokeWidth(innerArcWidth);
        mArcPaint.setShader(null);
        mArcPaint.setColor(innerArcColor);
        canvas.drawArc(mInnerRect, innerDegree1, 100, false, mArcPaint);
        canvas.drawArc(mInnerRect, innerDegree2, 65, false, mArcPaint);
        for (int i = 0; i < 100; i++) {
            // Each tick is drawn along the x axis after the canvas is rotated, and save with
            // restore keeps the rotations from adding up. The -90 offset puts tick 0 at the top
            // and runs clockwise, so tick 25 points right.
            canvas.save();
            float rotateDegree = ROTATE_DEGREE + i * DEGREE;
            canvas.rotate(rotateDegree);
            // With tempLevel at 40, ticks 0 to 39 take the front color.
            if (i < tempLevel) {
                mDashPaint.setColor(frontDashColor);
            } else {
                mDashPaint.setColor(backDashColor);
            }
            canvas.drawLine(outerEdgeRadius, 0, innerEdgeRadius, 0, mDashPaint);
            canvas.restore();
        }
    }

    public void setBatteryLevel(int level) {
        // Stores the value only; it appears when startAnimation animates tempLevel toward it.
        if (this.level != level) {
            this.level = level;
            postInvalidate();
        }
    }

    public void startAnimation(int duration, final TextView textView) {
        // Both animators share the duration and the decelerating interpolator, so the tick count
        // and the arc spin settle together.
        levelAnimator = ValueAnimator.ofInt(0, level);
        levelAnimator.setDuration(duration);
        levelAnimator.setInterpolator(mInterpolator);
        levelAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                tempLevel = (Integer) animation.getAnimatedValue();
                textView.setText(Utils.getLevelSpannableString(mContext, tempLevel + "%", "%", needWhiteColor));
                postInvalidate();
            }
        });
        levelAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The final text uses level itself. A cancel from stopAnimation also reaches this
                // point, because a cancelled ValueAnimator reports its end to listeners.
                textView.setText(Utils.getLevelSpannableString(mContext, level + "%", "%", needWhiteColor));
                super.onAnimationEnd(animation);
            }
        });
        levelAnimator.start();
        // Because the spin starts at 1, the first frame already moves every arc one degree from
        // its base angle.
        degreeAnimator = ValueAnimator.ofInt(1, 270);
        degreeAnimator.setDuration(duration);
        degreeAnimator.setInterpolator(mInterpolator);
        degreeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int degree = (Integer) animator.getAnimatedValue();
                // Inner arcs turn counter-clockwise and outer arcs clockwise, up to 270 degrees.
                // At the end the inner start angles are -545 and -345, and the outer ones 170 and
                // 20.
                innerDegree1 = innerTemp1 - degree;
                innerDegree2 = innerTemp2 - degree;
                outerDegree1 = outerTemp1 + degree;
                outerDegree2 = outerTemp2 + degree;
                postInvalidate();
            }
        });
        degreeAnimator.start();
    }

    public void stopAnimation() {
        if (levelAnimator != null) {
            // Cancelling leaves the last values in place: the arcs keep their angles and the ticks
            // keep their count.
            levelAnimator.cancel();
            levelAnimator = null;
        }
        if (degreeAnimator != null) {
            degreeAnimator.cancel();
            degreeAnimator = null;
        }
    }

    /**
     * 根据手机的分辨率从 dip 的单位 转成为 px(像素)
     */
    public int dip2px(Context context, float dpValue) {
        // Rounds to the nearest pixel: 7 dp at density 2.75 is 19.25, and adding 0.5 before
        // truncating gives 19.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public void initGaugeView(int frontDashColor, int backDashColor, int innerCircleColor, int innerArcColor, int outerArcStColor, int outerArcEdColor) {
        this.frontDashColor = frontDashColor;
        this.backDashColor = backDashColor;
        this.innerCircleColor = innerCircleColor;
        this.innerArcColor = innerArcColor;
        // Builds the gradient the same way initPaint does. Unlike the postInvalidate calls
        // elsewhere, invalidate must be called on the UI thread.
        this.sweepGradient = createSweepShade(outerArcStColor, outerArcEdColor);
        invalidate();
    }
}
