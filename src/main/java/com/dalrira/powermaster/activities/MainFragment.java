/*
 * Sets up the settings page and keeps its battery line current. Each control is filled from stored
 * state first and only then given its listener, so building the page saves nothing and starts no
 * service. A later user change runs the listener, which also logs a click event. Battery figures
 * arrive through onBatteryInfoChanged after the page registers with the host SettingActivity.
 */
package com.dalrira.powermaster.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.powerstatus.BatteryStats;
import com.dalrira.powermaster.services.BusinessManagerService;
import com.dalrira.powermaster.utils.StatsUtil;
import com.dalrira.powermaster.utils.Utils;

/**
 * The main tab: the battery state and the lock-screen settings. Each change is saved, then told
 * to the service: the lock-screen switch as SETTING_CHANGED, the skin as SKIN_CHANGED and the
 * notification switches as NOTIFICATION_SWITCH_CHANGED.
 */
public class MainFragment extends Fragment implements SettingActivity.OnBatteryInfoChangedListener {
    private TextView mBatteryLevel;
    private TextView mBatteryState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // SettingActivity mirrors the pager for right-to-left; the page turns back to read right.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            view.setRotationY(180);
        }
        // The context and settings are final so that the listeners below can capture them;
        // LocalSettings hands back one shared instance per application.
        final Context context = view.getContext();
        final LocalSettings settings = LocalSettings.getInstance(context);
        mBatteryLevel = (TextView) view.findViewById(R.id.battery_level);
        mBatteryState = (TextView) view.findViewById(R.id.battery_state);

        Switch keyguardSwitch = (Switch) view.findViewById(R.id.keyguard_switch);
        // Set before the listener is attached, so this initial state does not count as a user
        // change.
        keyguardSwitch.setChecked(Utils.isChargeKeyguardEnabled(context));
        keyguardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setChargeKeyguardSwitch(isChecked);
                StatsUtil.statsClickEvent(context, isChecked ? Constants.OPEN_KEYGUARD : Constants.CLOSE_KEYGUARD);
                // Turned on while charging, the lock screen shows at once; turned off, it closes.
                Intent intent = serviceIntent(context, BusinessManagerService.SETTING_CHANGED_ACTION);
                // The extra is true only when the switch is on and the phone is charging; turning
                // the switch on while unplugged sends false, the same as turning it off.
                intent.putExtra(BusinessManagerService.SETTING_EXTRA, isChecked && Utils.isPhoneInCharging(context));
                context.startService(intent);
            }
        });

        RadioGroup skinGroup = (RadioGroup) view.findViewById(R.id.skin_group);
        // Any skin other than SIMPLE_SKIN checks the city-night button.
        skinGroup.check(Utils.getCurrentSkin(context) == Constants.SIMPLE_SKIN ? R.id.skin_simple : R.id.skin_city_night);
        skinGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than skin_simple is saved as CITY_LIGHT_SKIN. The intent
                // carries no skin value; the choice travels only through the setting saved here.
                settings.setLockScreenSkin(checkedId == R.id.skin_simple ? Constants.SIMPLE_SKIN : Constants.CITY_LIGHT_SKIN);
                StatsUtil.statsClickEvent(context, Constants.SKIN_SELECT);
                context.startService(serviceIntent(context, BusinessManagerService.ACTION_SKIN_CHANGED));
            }
        });

        final Switch tempSwitch = (Switch) view.findViewById(R.id.temperature_notification_switch);
        final Switch overheatSwitch = (Switch) view.findViewById(R.id.overheat_alert_switch);
        tempSwitch.setChecked(settings.getTemperatureNotificationSwitch());
        overheatSwitch.setChecked(settings.getOverheatAlertSwitch());
        // One listener serves both switches and tells them apart by identity. Whichever switch
        // changed, the intent carries the current state of both, so the service receives the
        // complete pair on every change.
        CompoundButton.OnCheckedChangeListener notificationListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView == tempSwitch) {
                    settings.setTemperatureNotificationSwitch(isChecked);
                    StatsUtil.statsClickEvent(context, isChecked ? Constants.OPEN_TEMPERATURE_NOTIFICATION
                            : Constants.CLOSE_TEMPERATURE_NOTIFICATION);
                } else {
                    settings.setOverheatAlertSwitch(isChecked);
                    StatsUtil.statsClickEvent(context, isChecked ? Constants.OPEN_OVERHEAT_NOTIFICATION
                            : Constants.CLOSE_OVERHEAT_NOTIFICATION);
                }
                Intent intent = serviceIntent(context, BusinessManagerService.ACTION_NOTIFICATION_SWITCH_CHANGED);
                intent.putExtra(Constants.TEMP_SWITCH, tempSwitch.isChecked());
                intent.putExtra(Constants.OVERHEAT_SWITCH, overheatSwitch.isChecked());
                context.startService(intent);
            }
        };
        tempSwitch.setOnCheckedChangeListener(notificationListener);
        overheatSwitch.setOnCheckedChangeListener(notificationListener);

        ((SettingActivity) getActivity()).registerBatteryInfoChangedListener(this);
    }

    /**
     * Builds an explicit intent for BusinessManagerService that carries only the given action.
     */
    private static Intent serviceIntent(Context context, String action) {
        return new Intent(context, BusinessManagerService.class).setAction(action);
    }

    @Override
    public void onBatteryInfoChanged(BatteryStats stats) {
        // Skips updates that arrive before the views exist or after the fragment has left its
        // activity, when getString would fail.
        if (mBatteryLevel == null || !isAdded()) {
            return;
        }
        mBatteryLevel.setText(getString(R.string.battery_level, stats.getPercentage()));
        // A plug type above zero counts as charging; zero or less shows as discharging. The
        // temperature goes into the state format unrounded.
        String state = getString(stats.getPlugType() > 0 ? R.string.battery_charging : R.string.battery_discharging);
        mBatteryState.setText(getString(R.string.battery_state, state, stats.getTemperature(false)));
    }
}
