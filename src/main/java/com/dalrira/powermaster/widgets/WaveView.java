/*
 * Draws a circular tank with a filled area whose top edge is a sine wave at the charge level.
 * setProgress sets the level and redraws. startWaveAnimation moves the wave's phase linearly from
 * 0 to two wave lengths, to the left or right, over 2000 ms and invalidates on each frame.
 * stopWaveAnimation, or detaching the view from its window, cancels the animation.
 */
package com.dalrira.powermaster.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A round tank filled to the charge level, whose surface is a sine wave. startWaveAnimation runs
 * the wave across the tank in the given direction.
 */
public class WaveView extends View {

    public enum OrientationType {
        LEFTTORIGHT, RIGHTTOLEFT
    }

    private static final int TANK_COLOR = 0xffe3f0fb;
    private static final int WAVE_COLOR = 0xff2f9df0;
    private static final int WAVE_DURATION = 2000;
    private static final float WAVE_COUNT = 2f;

    private final Paint mTankPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mClipPath = new Path();
    private final Path mWavePath = new Path();

    private int mProgress;
    // The wave's shift in wave lengths.
    private float mPhase;
    private ValueAnimator mAnimator;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTankPaint.setColor(TANK_COLOR);
        mWavePaint.setColor(WAVE_COLOR);
    }

    /**
     * @param progress the level in percent, kept within 0..100
     */
    public void setProgress(int progress) {
        // Out-of-range values are clamped, so 130 becomes 100; an unchanged value skips the
        // redraw.
        progress = Math.max(0, Math.min(100, progress));
        if (mProgress != progress) {
            mProgress = progress;
            invalidate();
        }
    }

    public void startWaveAnimation(OrientationType orientation) {
        // Any running animator is cancelled first, so two animators never write mPhase at once.
        stopWaveAnimation();
        // A negative end moves the wave leftwards, because onDraw subtracts the phase from the
        // angle.
        float end = orientation == OrientationType.RIGHTTOLEFT ? -WAVE_COUNT : WAVE_COUNT;
        mAnimator = ValueAnimator.ofFloat(0f, end);
        mAnimator.setDuration(WAVE_DURATION);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    public void stopWaveAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled on detach so the animator stops invalidating a view that is no longer shown.
        stopWaveAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        float radius = Math.min(width, height) / 2f;
        // Before layout the size is 0, so nothing is drawn.
        if (radius <= 0) {
            return;
        }
        float cx = width / 2f;
        float cy = height / 2f;
        mClipPath.reset();
        mClipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        // The clip keeps the wave path's square corners inside the circle; restore removes the
        // clip again.
        canvas.save();
        canvas.clipPath(mClipPath);
        canvas.drawCircle(cx, cy, radius, mTankPaint);

        // The surface sits at the level's height in the tank; an empty or full tank has no wave.
        float top = cy - radius;
        float bottom = cy + radius;
        // Example: radius 100 in a 200 by 200 view gives a bottom of 200. Progress 42 puts the
        // surface at 200 - 84 = 116, with an amplitude of about 8.3.
        float level = bottom - 2 * radius * mProgress / 100f;
        float amplitude = (mProgress == 0 || mProgress == 100) ? 0 : radius / 12;
        float waveLength = 2 * radius;
        float left = cx - radius;
        float right = cx + radius;
        mWavePath.reset();
        mWavePath.moveTo(left, bottom);
        // Samples every 4 pixels. x is clamped to right, so the last point lands exactly on the
        // edge and the loop ends there.
        for (float x = left; ; x += 4) {
            x = Math.min(x, right);
            double angle = 2 * Math.PI * ((x - left) / waveLength - mPhase);
            // Crests are clamped to the tank top, so a high level never draws above the circle.
            mWavePath.lineTo(x, Math.max(top, level + amplitude * (float) Math.sin(angle)));
            if (x == right) {
                break;
            }
        }
        mWavePath.lineTo(right, bottom);
        mWavePath.close();
        canvas.drawPath(mWavePath, mWavePaint);
        canvas.restore();
    }
}
