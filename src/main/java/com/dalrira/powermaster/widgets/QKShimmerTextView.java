package com.dalrira.powermaster.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;

/**
 * Draws one line of text and shows only the part under a mask bitmap that sweeps across the text
 * every 3 seconds.
 */
public class QKShimmerTextView extends View {

    private final static String TAG = "ShimmerTextView";
    /** the main text,
     *  usually it is the hint of  Indication */
    private String text;
    /** the width of the text */
    private float mTextWidth;
    /** the top distance of the indication */
    private float sildeindication_totop;
    /** the main paint of the onDraw */
    private Paint mPaint;
    /** the bitmap of shimmer mask,
     * we need not the color of the mask
     * only need the shape of mask */
    private Bitmap mShimmermask;
    private int maskWidth;
    private int maskHeight;
    /** layer restore flag*/
    private int sc;


    private Xfermode mXfermode;
    private Context mContext;

    /** the value accept from the ValueAnimator
     * This value is the animation percentage ,
     * here just for the slide from left to right */
    private float value;
    /** the animation to lisen to the animation in Value mode */
    private ValueAnimator animation;
    /** the width of the screen */
    private int mScreenWidth = 100;

    /** the type of the shimmer mask for applitcation */
    private PorterDuffXfermode pormode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

    private static String RTL_UR = "ur";
    private static String RTL_AR = "ar";

    public QKShimmerTextView(Context context, AttributeSet attrs) {

        super(context, attrs);
        mContext=context;
        initView();
    }

    private void initView() {
        text = mContext.getResources().getString(R.string.unlock_pattern_slide_right);
        sildeindication_totop = getResources().getDimensionPixelSize(R.dimen.slide_bar_to_top_dimen);
        mShimmermask = ((BitmapDrawable)mContext.getResources().
                getDrawable(R.drawable.sildeindication_mask)).getBitmap();
        /** get the screen width instead of make sure it before setting in the layout */
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        maskWidth = mShimmermask.getWidth();
        maskHeight = mShimmermask.getHeight();
        mPaint = new Paint();
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(0xFFFFFFFF);
        mPaint.setDither(true);
        setTextSize(getResources().getDimensionPixelSize(R.dimen.widget_label_font_size));
        /** the type for drawing the transparent in canvas here */
        mXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        /** need to adjust the slide direction for some language
         * just like : ar,ur....*/
        String language = mContext.getResources().getConfiguration().locale.getLanguage();
        if(Constants.DBG) Log.d(TAG, "the current language, "+language);
        // For these right-to-left languages the value runs from 1 to 0, so the sweep moves right
        // to left.
        if(RTL_UR.equals(language) || RTL_AR.equals(language)){
            animation = ValueAnimator.ofFloat(1f,0f);
        }else{
            animation = ValueAnimator.ofFloat(0f,1f);
        }
        // The sweep repeats until end() is called, and only start() starts it.
        animation.setRepeatCount(ValueAnimator.INFINITE);
        animation.setRepeatMode(ValueAnimator.RESTART);
        animation.setDuration(3000);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        /**
         * the width of the text
         */
        mTextWidth = mPaint.measureText(text);
        // mTextWidth is measured from the text and size, capped at the screen width, and measured
        // again by setText and setTextSize.
        if(mTextWidth>mScreenWidth) mTextWidth = mScreenWidth;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // From here on the view width bounds the layer and the cleared areas.
        mScreenWidth = w;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void start(){
        // The isStarted() guard keeps repeated calls from restarting the sweep.
        if(animation!=null && !animation.isStarted()){
            animation.start();
        }
    }

    public void end(){
        if(animation!=null){
            animation.end();
        }
    }

    public void setText(String text){
        this.text = text;
        mTextWidth = Math.min(mPaint.measureText(text), mScreenWidth);
        invalidate();
    }

    public void setTextColor(int color){
        mPaint.setColor(color);
        invalidate();
    }

    public void setTextSize(float size){
        mPaint.setTextSize(size);
        mTextWidth = Math.min(mPaint.measureText(text), mScreenWidth);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        /** initiate the save layer , all drawings below from here
         * will draw into the offscreen buffer, which will merge the things with
         * it's own alpha channel at restore layer func.*/
        /** the extra flag can be turn on content like shadow,etc*/
        sc = canvas.saveLayer(0.0f, 0.0f, mScreenWidth, maskHeight, null, Canvas.ALL_SAVE_FLAG);
        // The layer is only maskHeight tall, so any text below that is cut off.
        float textX = (canvas.getWidth() - mTextWidth) / 2f;// text draw start from the left
        // The mask slides from just left of the text at value 0 to just right of it at value 1.
        // With canvas 400, text 200 and mask 100, textX is 100 and maskX is 0, 150 and 300 at
        // values 0, 0.5 and 1.
        float maskX = textX - maskWidth + (mTextWidth+maskWidth)*value;//get the value from animator and slide the shrimmer mask mask

        // The text is drawn first so that it is the destination DST_IN masks.
        canvas.drawText(text, textX, sildeindication_totop, mPaint);
        mPaint.setXfermode(pormode);
        // DST_IN keeps text only where the mask is opaque, and acts only inside the bitmap's
        // bounds.
        canvas.drawBitmap(mShimmermask, maskX, 0, mPaint);
        mPaint.setXfermode(mXfermode);
        // CLEAR removes the text outside the mask, which DST_IN leaves alone. At value 0 or 1 the
        // whole text is cleared.
        canvas.drawRect(0, 0, maskX, maskHeight, mPaint);
        canvas.drawRect(maskX + maskWidth, 0, mScreenWidth, maskHeight, mPaint);
        // The paint is reused, so the mode is reset before the next frame's drawText.
        mPaint.setXfermode(null);
        /**make sure this function should lock with the saveLayer
         * if the restoretocount is less than saveLayer, then the merge of alpha and offscreen buffer will be broken */
        canvas.restoreToCount(sc);
    }
}
