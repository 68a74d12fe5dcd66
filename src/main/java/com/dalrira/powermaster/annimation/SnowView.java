/*
 * Plays a one-shot cooling animation centred on a point worked out from the screen size: a fixed
 * wheel bitmap, a second bitmap spun about the centre, snowflakes moving outward along rotated
 * rays, and a caption below the wheel. init() loads the bitmaps and fixes every rectangle and
 * position once. startSnowAnimation() resets the flake state in mSnowUtil and runs a 3-second
 * animator. Each animator frame sets the spin angle, fades the whole view over the last 20% and
 * invalidates. onDraw() then draws the background, advances and draws the flakes, and draws the
 * text. At the end the view is set to GONE and the registered listener is called.
 */
package com.dalrira.powermaster.annimation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.dalrira.powermaster.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Snow view, will play snow animation
 */
public class SnowView extends View {
    /**
     * Distance from the centre over which a flake fades in; init() converts it to pixels in
     * mAlphaLoc.
     */
    private static final int SNOW_ALPHA_LOC = 100; // in dp

    private Paint mPaint;
    private Paint mTextPaint;
    private Context mContext;

    /**
     * mCx and mCy are the centre for all drawing, rotation and the radial gradient; they are fixed
     * in init() from screen metrics, not from the view's own size.
     */
    private int mCx;
    private int mCy;
    private int mRadius;
    private RectF mSnowWheelBitmapRect;
    private RectF mSnowRotateBitmapRect;
    private Bitmap mSnowWheelBgBitmp;
    private Bitmap mSnowRotateBitmap;
    /**
     * Written by the animator on each frame and read by drawSnowBg() as the spin angle.
     */
    private float mSnowRotateDegree;
    private Bitmap mSnow;
    private RectF mSnowRect;
    /**
     * Half the flake bitmap width, used to re-centre mSnowRect on each flake's position.
     */
    private int mSnowWidthH;

    private int mTextX;
    private int mTextY;

    private Snow mSnowUtil;
    /**
     * Each list is filled with 15 points by buildPoints() during init().
     */
    private List<JPoint> listPoints = new ArrayList<>(10);
    private List<JPoint> listPoints1 = new ArrayList<>(10);
    private List<JPoint> listPoints2 = new ArrayList<>(10);

    private final Random random = new Random();
    private Line line = new Line();
    /**
     * Gates onDraw(): nothing is drawn until startSnowAnimation() sets it.
     */
    public boolean isStartSnow = false;
    /** the event point's start ratio */
    float eventPointStartRatio = 0.1f;
    /** the event point's ratio  off*/
    float eventPointRatioOff = 0.1f;
    private int mAlphaLoc;
    
    private String mCoolingText;
    private Paint mSnowPaint;
    private OnAnimationEndListener mOnAnimationEndListener;

    public SnowView(Context context) {
        super(context);
        init(context);
    }

    public SnowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SnowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        int titleHeight = resources.getDimensionPixelSize(R.dimen.title_bar_height);
        int statusBarHeight = resources.getDimensionPixelSize(R.dimen.status_bar_height);

        mCx = screenWidth >> 1;
        // Vertical centre is half the screen height minus the title and status bar heights; for
        // example 1920 height, 144 title and 72 status gives 960 - 216 = 744.
        mCy = (screenHeight >> 1) - (titleHeight + statusBarHeight);
        mRadius = context.getResources().getDimensionPixelSize(R.dimen.heatsource_circle_radius);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(2);
        mPaint.setColor(Color.BLUE);
        mPaint.setStyle(Paint.Style.FILL);
        // Gradient runs from fully transparent at the centre to the translucent edge colour at
        // mRadius; CLAMP keeps the edge colour beyond the radius.
        RadialGradient radialGradient = new RadialGradient(mCx, mCy, mRadius,
                new int[] {0, 0x452F9DF0}, null, Shader.TileMode.CLAMP);
        mPaint.setShader(radialGradient);

        // Must run after mCx, mCy and mRadius are set, because the point positions are computed
        // from them.
        buildPoints();
        
        mSnowWheelBitmapRect = new RectF();
        mSnowWheelBgBitmp = BitmapFactory.decodeResource(getResources(),
                R.drawable.hs_snow_wheel);
        int bitmapWidthH = mSnowWheelBgBitmp.getWidth() >> 1;
        int bitmapHeightH = mSnowWheelBgBitmp.getHeight() >> 1;
        // Centres the wheel bitmap on (mCx, mCy) at its native size.
        mSnowWheelBitmapRect.set(mCx - bitmapWidthH, mCy - bitmapHeightH,
                mCx + bitmapWidthH, mCy + bitmapHeightH);
        // the cooling text is placed below the wheel
        int wheelHeightH = bitmapHeightH;

        mSnowRotateBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hs_snow_rolate);
        bitmapWidthH = mSnowRotateBitmap.getWidth() >> 1;
        bitmapHeightH = mSnowRotateBitmap.getHeight() >> 1;
        mSnowRotateBitmapRect = new RectF();
        mSnowRotateBitmapRect.set(mCx - bitmapWidthH, mCy - bitmapHeightH,
                mCx + bitmapWidthH, mCy + bitmapHeightH);

        mSnow = BitmapFactory.decodeResource(getResources(), R.drawable.hs_snow);
        mSnowRect = new RectF();
        mSnowWidthH = mSnow.getWidth() >> 1;
        bitmapHeightH = mSnow.getHeight() >> 1;
        // Only the top and bottom stay fixed; drawSnow() rewrites left and right for each flake.
        mSnowRect.set(mCx - mSnowWidthH, mCy - bitmapHeightH, mCx + mSnowWidthH, mCy + bitmapHeightH);

        mSnowPaint = new Paint();
        mSnowPaint.setStyle(Paint.Style.FILL);
        mSnowPaint.setColor(Color.RED);
        
        mTextPaint = new Paint();
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.temperature_cooling_text_size));
        mCoolingText = getResources().getString(R.string.temperature_optimizing);
        
        float textWidth = mTextPaint.measureText(mCoolingText);
        // Centres the caption across the screen width; for example a width of 1080 and text 300
        // wide gives x = 390.
        mTextX = (int) ((screenWidth - textWidth) / 2);
        // The baseline sits below the wheel's bottom edge by the status bar height.
        mTextY = mCy + wheelHeightH + statusBarHeight;

        mAlphaLoc = dpToPx(SNOW_ALPHA_LOC);
    }

    private void buildPoints() {
        // 360 / 15 = 24 degrees, so each list gets 15 points evenly spaced around the circle.
        double angle = Math.toRadians((double) 360 / 15);

        buildPointsList(angle, listPoints);
        buildPointsList(angle, listPoints1);
        buildPointsList(angle, listPoints2);
    }

    private void buildPointsList(double angle, List<JPoint> listPoints) {
        for (int i = 0; i < 15; i++) {
            JPoint jPoint = new JPoint();

            float startx = mCx + mRadius * (float) Math.sin(i * angle);
            // This simplifies to mCy - mRadius * cos, so i = 0 lands at the top (mCx, mCy -
            // mRadius), and rising i moves clockwise on screen.
            float starty = mCy - mRadius + mRadius * (1 - (float) Math.cos(i * angle));

            jPoint.startx = startx;
            jPoint.starty = starty;

            setPointChangeLocRatio(jPoint);

            // Moves the point outward, or inward when startRatio is negative, along its ray from
            // the center.
            getLineExtendsPoint(jPoint, mCx, mCy, startx, starty, jPoint.startRatio);
            listPoints.add(jPoint);
        }
    }

    /**
     * The vertical case avoids the zero denominator in getLine(); point i = 0 takes it, because
     * sin(0) adds nothing to mCx.
     */
    private void getLineExtendsPoint(JPoint point, float x0, float y0, float x1, float y1, float endRatio) {
        if (x1 == x0) {
            float endx = x1;
            float endy = y1 + (y1 - y0) * endRatio;
            point.set(endx, endy);
            return;
        }
        // Fills the shared line field with the slope and intercept of the ray from the centre
        // through (x1, y1).
        getLine(line, x0, y0, x1, y1);

        // Moves by endRatio times the offset from the center. Center (0,0), point (10,5), ratio
        // 0.1 gives (11, 5.5).
        float endx = x1 + (x1 - x0) * endRatio;
        // Keeps the new point on the same ray by reading y from the line equation.
        float endy = line.k * endx + line.b;

        point.set(endx, endy);
    }

    private void getLine(Line line, float x0, float y0, float x1, float y1) {
        // Slope and intercept of y = kx + b through both points.
        line.k = (y1 - y0) / (x1 - x0);
        line.b = y1 - line.k * x1;
    }

    /**
     * 设置变化中心位置的系数
     *
     * @param jPoint
     */
    private void setPointChangeLocRatio(JPoint jPoint) {
        // startRatio falls in (-0.05, 0.05]. endRatio then moves toward zero by up to 0.1, so it
        // may cross to the other sign.
        jPoint.startRatio = (0.5f - random.nextFloat()) * eventPointStartRatio;
        // A startRatio of exactly zero takes the else branch, so its endRatio ends up zero or
        // positive.
        if (jPoint.startRatio > 0) {
            jPoint.endRatio = jPoint.startRatio - random.nextFloat() * eventPointRatioOff;
        } else {
            jPoint.endRatio = jPoint.startRatio + random.nextFloat() * eventPointRatioOff;
        }
    }

    private void drawSnowBg(Canvas canvas) {
        if (mSnowWheelBgBitmp != null) {
            canvas.drawBitmap(mSnowWheelBgBitmp, null, mSnowWheelBitmapRect, mPaint);
        }
        if (mSnowRotateBitmap != null) {
            // save/restore keeps the rotation from carrying over to the flakes and text drawn
            // afterwards.
            canvas.save();
            canvas.rotate(mSnowRotateDegree, mCx, mCy);
            canvas.drawBitmap(mSnowRotateBitmap, null, mSnowRotateBitmapRect, mPaint);
            canvas.restore();
        }
    }

    /**
     * Holds a single listener; a later registration replaces the earlier one.
     */
    public void registerAnimationEndListener(OnAnimationEndListener listener) {
        mOnAnimationEndListener = listener;
    }

    /**
     * start snow animation
     */
    public void startSnowAnimation() {
        isStartSnow = true;
        initData();

        // Runs from 0 to 2880 degrees, which is eight full turns in 3000 ms.
        ValueAnimator anim = ObjectAnimator.ofInt(0, 360*8);
        // setDurationScale is static, so it sets the scale for every ValueAnimator in the process,
        // not just this one.
        ValueAnimator.setDurationScale(1.0f);
        anim.setDuration(3000);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The value is boxed as Integer because the animator was built with ofInt.
                mSnowRotateDegree = (Integer) animation.getAnimatedValue();

                final float fraction = animation.getAnimatedFraction();
                final float rangeStart = 0.8f;
                // Fades only over the last fifth; for example fraction 0.9 maps to 0.5, giving
                // view alpha 0.5, and fraction 1 gives 0.
                if (fraction > rangeStart) {
                    float alpha = mapValueFromRangeToRange(fraction, rangeStart, 1f, 0f, 1f);
                    setAlpha(1f - alpha);
                }
                // Flake motion happens inside onDraw(), so flakes advance once per redraw
                // triggered here.
                SnowView.this.invalidate();
            }
        });

        anim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                isStartSnow = true;
                // Restores full opacity left over from the fade at the end of an earlier run.
                setAlpha(1f);
                setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hides the view before telling the listener, so the listener sees it gone.
                setVisibility(GONE);
                if (mOnAnimationEndListener != null) {
                    mOnAnimationEndListener.onAnimationEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });

        anim.start();
    }

    private float mapValueFromRangeToRange(float value, float fromLow,
                                           float fromHigh, float toLow, float toHigh) {
        // Linear map between ranges; for example 0.9 in [0.8, 1] maps to 0.5 in [0, 1].
        return toLow + (value - fromLow) / (fromHigh - fromLow) * (toHigh - toLow);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // mSnowUtil is created only in initData(), so drawing needs startSnowAnimation() to have
        // run.
        if (isStartSnow) {
            drawSnowBg(canvas);
            drawSnow(canvas);
            drawText(canvas);
        }
    }

    /**
     * draw the moving snowflakes
     * @param canvas
     */
    private void drawSnow(Canvas canvas) {
        // Each flake's position is a distance along the x axis from the centre; a flake is drawn
        // only once it reaches mCx.
        int snowNum = mSnowUtil.mSnowNum;
        for (int i = 0; i < snowNum; i++) {
            mSnowUtil.mSnowCurPos[i] += mSnowUtil.mSnowSpeed[i];
            int curPos = mSnowUtil.mSnowCurPos[i];

            if (mSnowUtil.mSnowCurPos[i] >= mCx) {

                mSnowRect.left = curPos - mSnowWidthH;
                mSnowRect.right = curPos + mSnowWidthH;

                canvas.save();
                // Rotating about the centre turns the horizontal position into a point on that
                // flake's own ray.
                canvas.rotate(mSnowUtil.mSnowDegree[i], mCx, mCy);
                float scale = mSnowUtil.mSnowScale[i];
                // Scaling about the flake's own centre resizes it without shifting it off its ray.
                canvas.scale(scale, scale, curPos, mCy);

                int alpha = 0;
                int wholeWidth = (mSnowUtil.mSnowEndPos[i] - mCx);
                int miniPart = wholeWidth >> 1;
                int curPartPos = mSnowUtil.mSnowCurPos[i] - mCx;
                // Fade-out is tested first, over the second half of the path; for example an end
                // 400 px out gives miniPart 200, and at 300 px alpha is 255 - 100 * 255 / 200 =
                // 127. If miniPart is below mAlphaLoc, the fade-out takes over before the fade-in
                // finishes.
                if (curPartPos > miniPart) {
                    alpha = (int) (255 - (curPartPos - miniPart) * 255.0f / miniPart);
                } else if (curPartPos < mAlphaLoc) {
                    alpha = (int) (curPartPos * 255f/ mAlphaLoc);
                } else {
                    alpha = 255;
                }
                // Past the end point, curPartPos exceeds wholeWidth, which would make alpha
                // negative.
                if (alpha < 0) {
                    alpha = 0;
                }
                mSnowPaint.setAlpha(alpha);

                canvas.drawBitmap(mSnow, null, mSnowRect,  mSnowPaint);
                canvas.restore();

                // Checked after drawing, so a flake is drawn once past its end (at alpha 0) before
                // it restarts from the centre.
                if (curPos > mSnowUtil.mSnowEndPos[i]) {
                    mSnowUtil.mSnowCurPos[i] = mCx;
                }
            }
        }
    }

    /**
     * draw cooling text
     */
    private void drawText(Canvas canvas) {
        canvas.drawText(mCoolingText, mTextX, mTextY, mTextPaint);
    }

    private void initData() {
        isStartSnow = true;
        // The Snow instance is reused across runs, but its initData is called on every start.
        if (mSnowUtil == null) {
            mSnowUtil = new Snow();
        }
        int totalLenth = dpToPx(200);
        mSnowUtil.initData(mCx, dpToPx(100), totalLenth);
    }

    private int dpToPx(int dipValue) {
        Resources resources = mContext.getResources();
        // Adding 0.5 before truncating rounds to the nearest pixel; for example 100 dp at density
        // 1.5 gives 150.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, resources.getDisplayMetrics()) + 0.5f);
    }

    /**
     * Inverts the default overlapping-rendering hint of the view.
     */
    @Override
    public boolean hasOverlappingRendering() {
        // View's default is true, so this returns false; that lets the alpha fade be applied
        // without an offscreen layer.
        return !super.hasOverlappingRendering();
    }

    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }
}
