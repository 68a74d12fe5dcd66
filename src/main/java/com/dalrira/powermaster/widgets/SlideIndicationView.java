/*
 * Holds an inflated layout of a marquee text line and an arrow icon, styled from optional XML
 * attributes, and plays an entrance sequence. The icon first slides up into place; then the text
 * rises from the bottom of the screen while the icon fades out upward. Each stage starts from the
 * previous stage's end action, so cancelling the animations, as onFinishedGoingToSleep does, stops
 * the chain.
 */
package com.dalrira.powermaster.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;

/**
 * the ui of slide indication the main element are below:
 * 1,the text of the image
 * 2,the picture of the arrow
 * 3,the when of the display
 */
public class SlideIndicationView extends FrameLayout {

    /**
     * A single linear interpolator shared by every stage of the sequence.
     */
    public static final LinearInterpolator INTOR = new LinearInterpolator();
    private TextView mIndicationText;
    private ImageView mIndicationImageView;

    public SlideIndicationView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public SlideIndicationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public SlideIndicationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates straight into this FrameLayout, so the children can be found by id below.
        inflater.inflate(R.layout.indication_view, this, true);
        mIndicationText = (TextView) this.findViewById(R.id.keyguard_indication_text);
        mIndicationText.setSingleLine();
        mIndicationText.setMarqueeRepeatLimit(-1);
        mIndicationText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // The marquee scrolls only while the text view is selected, and a repeat limit of -1 keeps
        // it scrolling without end.
        mIndicationText.setSelected(true);
        mIndicationImageView = (ImageView) this.findViewById(R.id.keyguard_indication_icon);
        int defaultDimension = context.getResources().getDimensionPixelSize(R.dimen.indication_size);
        final TypedArray styledAttributes = getContext().obtainStyledAttributes(
                attrs, R.styleable.SlideIndicationView, defStyle, 0);
        // Each attribute is applied only when set, so otherwise the layout's own text, size and
        // color stay; the default dimension is used only if the size cannot be resolved.
        if (styledAttributes.hasValue(R.styleable.SlideIndicationView_indicationText)) {
            mIndicationText.setText(styledAttributes.getText(R.styleable.SlideIndicationView_indicationText));
        }
        if (styledAttributes.hasValue(R.styleable.SlideIndicationView_indicationTextSize)) {
            mIndicationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, styledAttributes.getDimension(R.styleable.SlideIndicationView_indicationTextSize, defaultDimension));
        }
        if (styledAttributes.hasValue(R.styleable.SlideIndicationView_indicationTextColor)) {
            mIndicationText.setTextColor(styledAttributes.getColor(R.styleable.SlideIndicationView_indicationTextColor, 0xffffffff));
        }
        // A TypedArray must be recycled once it has been read.
        styledAttributes.recycle();
    }

    public void startIndicationAnimation() {
        final int[] xy = new int[2];
        final int screenHeight = getResources().getDisplayMetrics().heightPixels;
        final long validImageDelay = 500;
        final long duration = 320;
        mIndicationText.animate().cancel();
        mIndicationText.setVisibility(GONE);
        mIndicationImageView.animate().cancel();
        mIndicationImageView.setVisibility(VISIBLE);
        mIndicationImageView.setAlpha(1.0f);
        // This position is only logged; the icon's slide is always a fixed 300 pixels.
        mIndicationImageView.getLocationOnScreen(xy);
        float translationY = 300f;
        mIndicationImageView.setTranslationY(translationY);
        if(Constants.DBG) Log.d("SlideIndicationView","startIndicationAnimation " +
                "translationY:"+translationY+" screenHeight:"+screenHeight+" xy[1]:"+xy[1]+" xy[0]: "+xy[0]);
        // The text stage runs only if this slide ends normally, because a cancelled
        // ViewPropertyAnimator skips its end action.
        mIndicationImageView.animate().translationY(0).setDuration(1000).setStartDelay(0).setInterpolator(INTOR).withEndAction(new Runnable(){
            @Override
            public void run() {
                mIndicationText.animate().cancel();
                mIndicationText.setVisibility(VISIBLE);
                mIndicationText.getLocationOnScreen(xy);
                // Offsets the text by the distance from its on-screen top to the screen height. On
                // a 1920-pixel screen, text at y 1600 starts 320 pixels lower and rises over 320
                // ms after a 500 ms delay.
                float translationY = screenHeight - xy[1];
                mIndicationText.setTranslationY(translationY);
                mIndicationText.animate().translationY(0).setDuration(duration).setStartDelay(validImageDelay).setInterpolator(INTOR).withEndAction(null);
                // The icon leaves with the same delay and duration, fading while it moves up by
                // its own height, and is then removed from layout.
                mIndicationImageView.animate().alpha(0.0f).translationY(-mIndicationImageView.getHeight()).setDuration(duration).setStartDelay(validImageDelay).setInterpolator(INTOR).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        mIndicationImageView.setVisibility(GONE);
                    }
                });
            }
        });
    }

    public void onFinishedGoingToSleep(){
        mIndicationText.animate().cancel();
        mIndicationImageView.animate().cancel();
        // Only the text is hidden here; the icon keeps its current visibility and alpha.
        mIndicationText.setVisibility(GONE);
    }
}
