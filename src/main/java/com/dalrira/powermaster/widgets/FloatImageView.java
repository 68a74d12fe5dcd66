/*
 * Makes an image view that lives in its own WindowManager window draggable and clickable. init
 * gets the window manager, display width and touch slop, and reads the status bar height from the
 * internal dimen resource by reflection. setParams must supply the window's layout params before
 * drags move anything. ACTION_DOWN records the raw and in-view touch points. Each ACTION_MOVE
 * repositions the window so the same point stays under the finger, and ACTION_UP treats a gesture
 * that stayed within touch slop on both axes as a click.
 */
package com.dalrira.powermaster.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class FloatImageView extends AppCompatImageView {
    private int mTouchSlop;
    private float mExternalStartX;
    private float mExternalStartY;
    private float mExternalX;
    private int mExternalWidth;
    private float mInternalX;
    private float mInternalY;
    private float mExternalY;

    private WindowManager.LayoutParams params;

    private WindowManager wm;
    private int statusBarHeight;

    public void setParams(WindowManager.LayoutParams params) {
        this.params = params;
    }

    public FloatImageView(Context context) {
        this(context, null);
        init();

    }

    public FloatImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    public FloatImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init(){
        wm = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // The return value is unused; the call fills statusBarHeight as a side effect, leaving 0
        // if reflection fails.
        getStatusBarHeight();
        mExternalWidth = wm.getDefaultDisplay().getWidth();
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    private int getStatusBarHeight() {
        // Cached: the reflective lookup runs only while the value is still 0.
        if (statusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int resId = (Integer) field.get(o);
                statusBarHeight = getResources().getDimensionPixelSize(resId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mExternalX = event.getRawX();
        mExternalY = event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mExternalStartX = event.getRawX();
                mExternalStartY = event.getRawY();
                mInternalX = event.getX();
                mInternalY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                updateParams();
                break;
            case MotionEvent.ACTION_UP:
                if(params!=null) {
                    wm.updateViewLayout(this, params);
                }
                // Movement under touch slop on both axes counts as a tap and fires the click
                // listener, after the window has been updated.
                if (Math.abs(mExternalStartX - mExternalX) < mTouchSlop &&
                        Math.abs(mExternalStartY - mExternalY) < mTouchSlop) {
                    callOnClick();
                }
                break;
        }
        return true;
    }

    private void updateParams(){
        if(params!=null) {
            // x is the distance from the view's right edge to the display width. For example,
            // width 1080, finger at 900, and a view 100 wide touched at 40 give 1080 - (900 + 60)
            // = 120.
            params.x = (int) (mExternalWidth - (mExternalX + (getWidth() - mInternalX)));
            // y removes the in-view offset and the status bar height; for example, raw 500,
            // touched 30 px into the view, and a 60 px status bar give 410.
            params.y = (int) (mExternalY - mInternalY - statusBarHeight);
            wm.updateViewLayout(this, params);
        }
    }
}
