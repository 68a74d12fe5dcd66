package com.dalrira.powermaster.powerstatus;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * The battery state carried by one ACTION_BATTERY_CHANGED intent.
 */
public class BatteryStats {
    private int mLevel;
    private int mScale = 100;
    private int mTemperature;
    private int mPlugType;

    public BatteryStats(Intent intent) {
        if (intent != null) {
            mLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            mScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            mTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            mPlugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        }
    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED broadcast.
     */
    public BatteryStats(Context context) {
        this(context.getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
    }

    /**
     * The battery reports tenths of a degree Celsius.
     */
    public float getTemperature(boolean fahrenheit) {
        float celsius = mTemperature / 10f;
        return fahrenheit ? celsius * 9 / 5 + 32 : celsius;
    }

    public int getPercentage() {
        return mScale > 0 ? mLevel * 100 / mScale : mLevel;
    }

    /**
     * 1 AC, 2 USB, 4 wireless, 0 on battery.
     */
    public int getPlugType() {
        return mPlugType;
    }
}
