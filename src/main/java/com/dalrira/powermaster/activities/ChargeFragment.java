/*
 * Charge tab page that SettingActivity feeds with battery stats through its listener. Each update
 * sets the wave's progress and the level text, then picks the status: not charging when the plug
 * type is 0 or less, full at 100 or more, otherwise hours and minutes left from ChargeTimeHelper.
 * onSelect plays the wave animation from the side the user swiped from.
 */
package com.dalrira.powermaster.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrira.powermaster.R;
import com.dalrira.powermaster.chargetime.ChargeTimeHelper;
import com.dalrira.powermaster.powerstatus.BatteryStats;
import com.dalrira.powermaster.widgets.WaveView;

/**
 * The charge tab: the charge level in a WaveView and, while charging, the time left from
 * ChargeTimeHelper.
 */
public class ChargeFragment extends Fragment implements SettingActivity.OnBatteryInfoChangedListener {
    private WaveView mWaveView;
    private TextView mChargeLevel;
    private TextView mChargeTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_charge, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // SettingActivity mirrors the pager for right-to-left; the page turns back to read right.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            view.setRotationY(180);
        }
        mWaveView = (WaveView) view.findViewById(R.id.wave_view);
        mChargeLevel = (TextView) view.findViewById(R.id.charge_level);
        mChargeTime = (TextView) view.findViewById(R.id.charge_time);
        ((SettingActivity) getActivity()).registerBatteryInfoChangedListener(this);
    }

    /**
     * Called when the tab is selected; the wave runs in from the side the user swiped from.
     */
    public void onSelect(WaveView.OrientationType orientation) {
        // The view is null before onViewCreated, so a selection that comes that early skips the
        // animation.
        if (mWaveView != null) {
            mWaveView.startWaveAnimation(orientation);
        }
    }

    @Override
    public void onBatteryInfoChanged(BatteryStats stats) {
        // Stats can arrive before the views exist or after the fragment has been detached; both
        // cases are ignored.
        if (mWaveView == null || !isAdded()) {
            return;
        }
        int level = stats.getPercentage();
        mWaveView.setProgress(level);
        mChargeLevel.setText(getString(R.string.battery_level, level));
        if (stats.getPlugType() <= 0) {
            mChargeTime.setText(R.string.not_charging);
        } else if (level >= 100) {
            mChargeTime.setText(R.string.charge_full);
        } else {
            // The application context is passed so the helper does not hold on to the activity.
            long leftTime = ChargeTimeHelper.getInstance(getActivity().getApplicationContext())
                    .calculateChargeLeftTime(level);
            // Example: 7,500,000 ms is 125 minutes, which shows as 2 hours and 5 minutes.
            long minutes = leftTime / 60000;
            mChargeTime.setText(getString(R.string.charge_left_time, minutes / 60, minutes % 60));
        }
    }
}
