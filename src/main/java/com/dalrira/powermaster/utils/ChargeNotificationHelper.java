/*
 * Turns charge-time callbacks into the text of the charge notification and hands it to
 * NotificationMgr. Each callback stores its own value, either the temperature or the fast-charge
 * flag, and then redraws with the latest of both. Until each has arrived once, the temperature is
 * 0 and the flag is false.
 */
package com.dalrira.powermaster.utils;

import android.content.Context;

import com.dalrira.powermaster.R;
import com.dalrira.powermaster.chargetime.ChargeTimeHelper;
import com.dalrira.powermaster.widgets.NotificationMgr;

/**
 * Shows the charge-time estimate as a notification while charging with the temperature switch
 * on.
 */
public class ChargeNotificationHelper implements ChargeTimeHelper.ChargeTimeLeftListener {
    private final Context mContext;
    private int mTemperature;
    private boolean mFastCharge;

    public ChargeNotificationHelper(Context context) {
        // The application context is held so the helper does not keep an activity or service
        // alive.
        mContext = context.getApplicationContext();
    }

    /**
     * temperature is the battery temperature in °C, as BusinessManagerService reads it.
     */
    @Override
    public void onChargeTimeChanged(long chargeLeftTime, int chargeLevel, int temperature) {
        mTemperature = temperature;
        show(chargeLeftTime, chargeLevel);
    }

    @Override
    public void onChargeTypeChanged(boolean isFastCharge, long chargeLeftTime, int level) {
        mFastCharge = isFastCharge;
        show(chargeLeftTime, level);
    }

    private void show(long leftTime, int level) {
        // Whole minutes, rounded down: 5,400,000 ms gives 90, which is passed as 1 hour and 30
        // minutes.
        long minutes = leftTime / 60000;
        String title = mContext.getString(mFastCharge ? R.string.notification_fast_charge_title
                : R.string.notification_charge_title, level);
        // From level 100 on, the remaining time is dropped and only the temperature is filled in.
        String text = level >= 100 ? mContext.getString(R.string.notification_charge_full, mTemperature)
                : mContext.getString(R.string.notification_charge_text, minutes / 60, minutes % 60, mTemperature);
        NotificationMgr.showChargeNotification(mContext, title, text);
    }
}
