package com.dalrira.powermaster.induction;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.powerstatus.BatteryStats;
import com.dalrira.powermaster.utils.StatsUtil;
import com.dalrira.powermaster.widgets.FloatImageView;

/**
 * The induction helper's overlay windows, shown while charging with the charging lock screen off:
 * state 1 a floating button, state 2 the tips pager. A tap on the button opens the tips; closing
 * the tips brings the button back.
 */
public class FloatWindowManager {
    public static final int STATE_BUTTON = 1;
    public static final int STATE_TIPS = 2;
    private static final int TIPS_PAGE_COUNT = 4;
    private static final int TIPS_WARNING_PAGE_COUNT = 5;

    private final Context mContext;
    private final WindowManager mWindowManager;
    private boolean mPermissionGranted;
    private int mState = STATE_BUTTON;
    private FloatImageView mButton;
    private View mTipsView;

    public FloatWindowManager(Context context) {
        mContext = context.getApplicationContext();
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    public void setPermissionGranted(boolean granted) {
        mPermissionGranted = granted;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    public boolean isShowing() {
        return mButton != null || mTipsView != null;
    }

    public void showInductionButton() {
        if (!mPermissionGranted || mButton != null) {
            return;
        }
        FloatImageView button = new FloatImageView(mContext);
        button.setImageResource(R.drawable.induction_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatsUtil.statsClickEvent(mContext, Constants.INDUCTION_CLICK);
                removeInductionButton();
                setState(STATE_TIPS);
                showTipsView();
            }
        });
        WindowManager.LayoutParams params = newParams(WindowManager.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.y = mContext.getResources().getDisplayMetrics().heightPixels / 3;
        button.setParams(params);
        mWindowManager.addView(button, params);
        mButton = button;
        StatsUtil.statsShowEvent(mContext, Constants.INDUCTION_SHOW);
    }

    public void showTipsView() {
        if (!mPermissionGranted || mTipsView != null) {
            return;
        }
        View tips = LayoutInflater.from(mContext).inflate(R.layout.induction_tips_view, null);
        boolean warm = new BatteryStats(mContext).getTemperature(false) >= Constants.LITTLE_HIGH_TEMPERATURE;
        int count = warm ? TIPS_WARNING_PAGE_COUNT : TIPS_PAGE_COUNT;
        ViewPager pager = (ViewPager) tips.findViewById(R.id.tips_pager);
        pager.setAdapter(new TipsViewAdapter(mContext, count));
        // start far from 0 so the endless pager can be swiped both ways
        pager.setCurrentItem(count * 1000, false);
        tips.findViewById(R.id.tips_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatsUtil.statsClickEvent(mContext, Constants.TIPS_CLOSE);
                removeTipsView();
                setState(STATE_BUTTON);
                showInductionButton();
            }
        });
        WindowManager.LayoutParams params = newParams(WindowManager.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.BOTTOM;
        mWindowManager.addView(tips, params);
        mTipsView = tips;
        LocalSettings settings = LocalSettings.getInstance(mContext);
        settings.setTipsShowTimes(settings.getTipsShowTimes() + 1);
        StatsUtil.statsShowEvent(mContext, Constants.TIPS_SHOW);
    }

    public void removeInductionButton() {
        if (mButton != null) {
            mWindowManager.removeView(mButton);
            mButton = null;
        }
    }

    public void removeTipsView() {
        if (mTipsView != null) {
            mWindowManager.removeView(mTipsView);
            mTipsView = null;
        }
    }

    private static WindowManager.LayoutParams newParams(int width) {
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        return new WindowManager.LayoutParams(width, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);
    }
}
