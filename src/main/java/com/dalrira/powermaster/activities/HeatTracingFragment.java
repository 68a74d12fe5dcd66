/*
 * Shows the battery temperature and runs a one-tap cooling animation. Once its view exists it
 * registers with the host, which must be a SettingActivity for that cast to succeed, and the host
 * then pushes BatteryStats into onBatteryInfoChanged; each update sets the gauge, the number and a
 * three-level description. onSelect replays the gauge's count-up when the tab is chosen. The
 * cooling button stays disabled from its tap until SnowView reports that the animation has ended.
 */
package com.dalrira.powermaster.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.annimation.SnowView;
import com.dalrira.powermaster.powerstatus.BatteryStats;
import com.dalrira.powermaster.utils.StatsUtil;
import com.dalrira.powermaster.widgets.InstrumentPanelView;

/**
 * The temperature tab: the battery temperature on an InstrumentPanelView, and the cooling
 * animation in a SnowView.
 */
public class HeatTracingFragment extends Fragment implements SettingActivity.OnBatteryInfoChangedListener {
    private InstrumentPanelView mPanel;
    private TextView mTemperature;
    private TextView mTemperatureDesc;
    private View mCoolingButton;
    private SnowView mSnowView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_heat_tracing, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // SettingActivity mirrors the pager for right-to-left; the page turns back to read right.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            view.setRotationY(180);
        }
        mPanel = (InstrumentPanelView) view.findViewById(R.id.instrument_panel);
        mTemperature = (TextView) view.findViewById(R.id.temperature_value);
        mTemperatureDesc = (TextView) view.findViewById(R.id.temperature_desc);
        mSnowView = (SnowView) view.findViewById(R.id.snow_view);
        // The end listener uses mCoolingButton, which is assigned just below; this works because
        // the listener runs only when an animation ends, after onViewCreated has returned.
        mSnowView.registerAnimationEndListener(new SnowView.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                mCoolingButton.setEnabled(true);
            }
        });
        mCoolingButton = view.findViewById(R.id.cooling_button);
        mCoolingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until onAnimationEnd above, so repeated taps cannot
                // start a second snow animation over a running one.
                v.setEnabled(false);
                StatsUtil.statsClickEvent(v.getContext(), Constants.ONE_KEY_COOLING_CLICK);
                mSnowView.startSnowAnimation();
            }
        });
        ((SettingActivity) getActivity()).registerBatteryInfoChangedListener(this);
    }

    /**
     * Called when the tab is selected: the panel counts up to the temperature.
     */
    public void onSelect() {
        // Null until onViewCreated, so a selection before the view exists does nothing.
        if (mPanel != null) {
            mPanel.startRotateAnimation(1000, mTemperature);
        }
    }

    @Override
    public void onBatteryInfoChanged(BatteryStats stats) {
        // Updates can arrive before the view is built or after the fragment is detached; both
        // cases are skipped.
        if (mPanel == null || !isAdded()) {
            return;
        }
        // Rounded before both display and banding, so 36.5 shows as 37 and is compared as 37.
        int temperature = Math.round(stats.getTemperature(false));
        mPanel.setTemperature(temperature);
        mTemperature.setText(String.valueOf(temperature));
        int desc;
        // Both bounds are inclusive: a temperature equal to NORMAL_TEMPERATURE still counts as
        // normal, and one equal to LITTLE_HIGH_TEMPERATURE still counts as only a little high.
        if (temperature <= Constants.NORMAL_TEMPERATURE) {
            desc = R.string.temperature_normal;
        } else if (temperature <= Constants.LITTLE_HIGH_TEMPERATURE) {
            desc = R.string.temperature_little_high;
        } else {
            desc = R.string.temperature_high;
        }
        mTemperatureDesc.setText(desc);
    }
}
