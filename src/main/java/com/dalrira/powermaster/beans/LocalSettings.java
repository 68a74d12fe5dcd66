/*
 * Each get method reads one key of the local_settings preferences, with a fixed default for a key
 * never written. Each set method writes one key with apply, so the new value can be read at once
 * while the disk write happens in the background. One instance is shared per application object.
 */
package com.dalrira.powermaster.beans;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrira.powermaster.Constants;

/**
 * The app's own state and user switches, kept in one private preferences file.
 */
public class LocalSettings {
    private static final String PREFS_NAME = "local_settings";
    private static LocalSettings sInstance;

    private final Context mApp;
    private final SharedPreferences mPrefs;

    private LocalSettings(Context context) {
        // The application context is kept instead of the caller's, so the shared instance does not
        // hold an activity.
        mApp = context.getApplicationContext();
        mPrefs = mApp.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized LocalSettings getInstance(Context context) {
        // one instance per application object
        if (sInstance == null || sInstance.mApp != context.getApplicationContext()) {
            sInstance = new LocalSettings(context);
        }
        return sInstance;
    }

    public int getPermissionGrantedState() {
        // Reads REMOTE_NOT_HANDLE until any state is stored.
        return mPrefs.getInt("permission_granted_state", Constants.REMOTE_NOT_HANDLE);
    }

    public void setPermissionGrantedState(int state) {
        mPrefs.edit().putInt("permission_granted_state", state).apply();
    }

    public int getLockScreenSkin() {
        // A fresh install gets the city-night skin.
        return mPrefs.getInt("lock_screen_skin", Constants.CITY_LIGHT_SKIN);
    }

    public void setLockScreenSkin(int skin) {
        mPrefs.edit().putInt("lock_screen_skin", skin).apply();
    }

    public boolean getChargeKeyguardSwitch() {
        // The charging lock screen stays on until the user turns it off.
        return mPrefs.getBoolean("charge_keyguard_switch", true);
    }

    public void setChargeKeyguardSwitch(boolean on) {
        mPrefs.edit().putBoolean("charge_keyguard_switch", on).apply();
    }

    /**
     * Defaults to on; this class has no setter for it.
     */
    public boolean getInductionSwitch() {
        return mPrefs.getBoolean("induction_switch", true);
    }

    /**
     * Time values read 0 until first written, so a caller comparing them with the current time
     * sees a very long gap on first use.
     */
    public long getLastClickNotificationTime() {
        return mPrefs.getLong("last_click_notification_time", 0L);
    }

    public void setLastClickNotificationTime(long time) {
        mPrefs.edit().putLong("last_click_notification_time", time).apply();
    }

    public long getLastWarningTime() {
        return mPrefs.getLong("last_warning_time", 0L);
    }

    public void setLastWarningTime(long time) {
        mPrefs.edit().putLong("last_warning_time", time).apply();
    }

    public long getLastConfigSyncTime() {
        return mPrefs.getLong("last_config_sync_time", 0L);
    }

    public void setLastConfigSyncTime(long time) {
        mPrefs.edit().putLong("last_config_sync_time", time).apply();
    }

    public long getUpgradeSyncTime() {
        return mPrefs.getLong("upgrade_sync_time", 0L);
    }

    public void setUpgradeSyncTime(long time) {
        mPrefs.edit().putLong("upgrade_sync_time", time).apply();
    }

    public long getShowUpgradeTime() {
        return mPrefs.getLong("show_upgrade_time", 0L);
    }

    public void setShowUpgradeTime(long time) {
        mPrefs.edit().putLong("show_upgrade_time", time).apply();
    }

    /**
     * Never null: "idle" unless an install is running.
     */
    public String getInstallState() {
        return mPrefs.getString("install_state", Constants.INSTALL_IDLE);
    }

    public void setInstallState(String state) {
        // A null state is written as INSTALL_IDLE, so nothing set here can make the getter above
        // return null.
        mPrefs.edit().putString("install_state", state == null ? Constants.INSTALL_IDLE : state).apply();
    }

    public long getDisplayTime() {
        return mPrefs.getLong("adv_display_time", 0L);
    }

    public void setDisplayTime(long time) {
        mPrefs.edit().putLong("adv_display_time", time).apply();
    }

    public boolean getTemperatureNotificationSwitch() {
        // The key is Constants.TEMP_SWITCH, the same name MainFragment uses for the matching
        // service intent extra; off by default.
        return mPrefs.getBoolean(Constants.TEMP_SWITCH, false);
    }

    public void setTemperatureNotificationSwitch(boolean on) {
        mPrefs.edit().putBoolean(Constants.TEMP_SWITCH, on).apply();
    }

    public boolean getOverheatAlertSwitch() {
        // Keyed by Constants.OVERHEAT_SWITCH, like its intent extra; unlike the temperature
        // notification, this alert is on by default.
        return mPrefs.getBoolean(Constants.OVERHEAT_SWITCH, true);
    }

    public void setOverheatAlertSwitch(boolean on) {
        mPrefs.edit().putBoolean(Constants.OVERHEAT_SWITCH, on).apply();
    }

    /**
     * Counters start at 0. The setter stores the count it is given, so the caller increments by
     * reading, adding and writing back.
     */
    public int getIgnoreDownloadTimes() {
        return mPrefs.getInt("ignore_download_times", 0);
    }

    public void setIgnoreDownloadTimes(int times) {
        mPrefs.edit().putInt("ignore_download_times", times).apply();
    }

    public String getAdvId() {
        return mPrefs.getString("adv_id", "");
    }

    public void setAdvId(String id) {
        mPrefs.edit().putString("adv_id", id).apply();
    }

    public long getFirstNetworkTime() {
        return mPrefs.getLong("first_network_time", 0L);
    }

    public void setFirstNetworkTime(long time) {
        mPrefs.edit().putLong("first_network_time", time).apply();
    }

    public int getTipsShowTimes() {
        return mPrefs.getInt("tips_show_times", 0);
    }

    public void setTipsShowTimes(int times) {
        mPrefs.edit().putInt("tips_show_times", times).apply();
    }
}
