/*
 * Draws eight star bitmaps that start below the bottom edge and rise upward, each at its own speed
 * and opacity, redrawing frame after frame while started. On layout, the fixed fractional start
 * points in STAR_LOCATION are scaled to the view size and the star list is built. Each onDraw
 * paints every star, then resetStarMove moves each one up by its speed, respawns any that have
 * left the top, and calls invalidate, which schedules the next onDraw. startAnimation and
 * stopAnimation set isStarted, and that flag is what keeps this draw loop going or ends it.
 */
package com.dalrira.powermaster.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.dalrira.powermaster.R;

import java.util.ArrayList;
import java.util.Random;

/**
 * Rising star animation
 */
public class StarAnimationView extends View {
    /**
     * Start points as fractions of width and height, one row per star; y values above 1.0 place
     * every star below the visible bottom, so each rises into view. The array needs at least
     * mStarNum rows.
     */
    private static final float[][] STAR_LOCATION = {
        {0.15f, 1.15f}, {0.2f, 1.17f}, {0.35f, 1.13f}, {0.48f, 1.08f}, {0.45f, 1.03f}, {0.68f, 1.15f}, {0.75f, 1.07f}, {0.85f, 1.1f}};

    //表面宽度和高度
    private int mTotalWidth;
    private int mTotalHeight;
    //默认需要绘制的星星个数
    private final int mStarNum = 8;
    //定义不同移动速度(按密度)
    private int mRaiseLowSpeed;
    private int mRaiseMidSpeed;
    private int mRaiseFastSpeed;
    //有关星星的属性容器
    private ArrayList<StarInfo> mStarInfos;
    //定义图片对象
    private Bitmap mStarBitmap;
    private int mStarBitmapWidth;
    private int mStarBitmapHeight;
    /**
     * While false, onDraw paints nothing and requests no further frame, so the loop stops.
     */
    private boolean isStarted = false;

    private Paint mPaint;

    public StarAnimationView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public StarAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public StarAnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        mStarInfos = new ArrayList<>();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);

        initStarBitmap(context);
        initRaiseSpeeds(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Width and height are only known after layout, and star positions are scaled from them.
        // Each layout starts the stars over from the new size.
        mTotalWidth = getWidth();
        mTotalHeight = getHeight();

        initStarInfo();//初始化表面的小星星
    }

    private void initStarBitmap(Context context) {
        Resources res = context.getResources();
        mStarBitmap = ((BitmapDrawable) res.getDrawable(R.drawable.ic_star)).getBitmap();
        mStarBitmapWidth = mStarBitmap.getWidth();
        mStarBitmapHeight = mStarBitmap.getHeight();
    }

    private void initRaiseSpeeds(Context context) {
        // Converts dp to pixels per frame, and the cast truncates, to no less than 1 pixel. At
        // density 3: 1.05 becomes 1, 1.65 becomes 1 and 2.25 becomes 2; at density 1 all are 1.
        mRaiseLowSpeed = Math.max(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.35f, context.getResources().getDisplayMetrics()));
        mRaiseMidSpeed = Math.max(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.55f, context.getResources().getDisplayMetrics()));
        mRaiseFastSpeed = Math.max(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.75f, context.getResources().getDisplayMetrics()));
    }

    //获取运动速度值
    private int getRaiseSpeed() {
        // Picks one of the three density-scaled speeds with equal chance; nextInt(3) returns only
        // 0, 1 or 2, so the default branch is not taken.
        int speed = 0;
        Random random = new Random();
        switch (random.nextInt(3)) {
        case 0:
            speed = mRaiseLowSpeed;
            break;
        case 1:
            speed = mRaiseMidSpeed;
            break;
        case 2:
            speed = mRaiseFastSpeed;
            break;
        default:
            speed = mRaiseMidSpeed;
            break;
        }
        return speed;
    }

    //获取透明度值（先尝试min到max之间的值，否则重新随机0f-1f）
    private float getAlphaValue(float min, float max) {
        float alpha;
        // A first draw strictly inside (min, max) is kept; otherwise a second draw in [0, 1) is
        // returned with no range check, so a first draw of 0.95 against max 0.9 yields whatever
        // the second draw is.
        alpha = (float) Math.random();
        if (min < alpha && alpha < max) {
            return alpha;
        } else {
            return (float) Math.random();
        }
    }

    private void initStarInfo() {
        // Clearing first keeps the list at exactly mStarNum entries when layout runs again.
        mStarInfos.clear();
        for (int i = 0; i < mStarNum; i++) {
            StarInfo starInfo = new StarInfo();
            float[] location = STAR_LOCATION[i];
            // Example: width 1000, height 800, row {0.15, 1.15} gives x 150 and y 920, below the
            // 800-pixel bottom; initY keeps 920 as the respawn point, and x never changes
            // afterwards.
            starInfo.xLocation = (int) (location[0] * mTotalWidth);
            starInfo.initX = starInfo.xLocation;
            starInfo.yLocation = (int) (location[1] * mTotalHeight);
            starInfo.initY = starInfo.yLocation;
            starInfo.speed = getRaiseSpeed();
            starInfo.alpha = getAlphaValue(0.2f, 0.9f);

            mStarInfos.add(starInfo);
        }
    }

    //动态绘制星星动画
    private void drawStarDynamic(Canvas canvas, StarInfo starInfo, Paint paint) {
        // The star is drawn at its natural bitmap size, with its top-left corner at the star's
        // current position.
        int leftBar = starInfo.xLocation;
        int topBar = starInfo.yLocation;
        int rightBar = leftBar + mStarBitmapWidth;
        int bottomBar = topBar + mStarBitmapHeight;
        Rect dst = new Rect();
        dst.set(leftBar, topBar, rightBar, bottomBar);

        canvas.save();
        canvas.drawBitmap(mStarBitmap, null, dst, paint);
        canvas.restore();
    }

    private void resetStarMove() {
        for (int i = 0; i < mStarNum; i++) {
            StarInfo star = mStarInfos.get(i);
            // Example: initY 920, speed 2, bitmap height 30: the star reaches -30 and respawns
            // after 475 frames ((920 + 30) / 2).
            star.yLocation -= star.speed;
            star.resetStarInfo();
        } //for循环主要体现在星星间的速度不一样
        // Requesting another draw from inside onDraw's path is what produces the next frame; no
        // timer is involved.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isStarted) {
            for (int i = 0; i < mStarNum; i++) {
                // Alpha in 0..1 maps to paint alpha 0..255; the one shared paint is reset before
                // each star is drawn.
                mPaint.setAlpha((int) (mStarInfos.get(i).alpha * 255)); //注释掉此行代码，星星透明度默认为1.0
                drawStarDynamic(canvas, mStarInfos.get(i), mPaint); //绘制当前星星的位置
            }
            resetStarMove(); //再次刷新移动信息
        }
    }

    public void startAnimation() {
        setVisibility(VISIBLE);
        isStarted = true;
        // Triggers the first frame; onDraw then keeps invalidating for as long as isStarted holds.
        invalidate();
    }

    public void stopAnimation() {
        setVisibility(INVISIBLE);
        // Clearing the flag ends the loop at the next onDraw, which then draws nothing and
        // requests no frame.
        isStarted = false;
    }

    private class StarInfo {
        int xLocation;//定义需要绘制的星星的X坐标值
        int yLocation;//定义需要绘制的星星的Y坐标值

        int initX;//定义X原始坐标值
        int initY;//定义Y原始坐标值

        int speed;//定义运动的速度值

        float alpha;//定义当前星星的透明度值

        //移出顶部后重新初始化数值
        public void resetStarInfo() {
            // The star is fully above the top once its top edge is at or above minus the bitmap
            // height; it then returns to its layout start y with a fresh speed and alpha.
            if (yLocation <= -mStarBitmapHeight) {
                yLocation = initY;
                speed = getRaiseSpeed();
                alpha = getAlphaValue(0.2f, 0.9f);
            }
        }
    }
}
