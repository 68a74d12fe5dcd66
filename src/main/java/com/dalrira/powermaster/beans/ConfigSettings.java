/*
 * Keeps the remote config in a private preferences file: update copies every field of a JSON row
 * into it, and typed getters read it back with built-in defaults. The getters tolerate a value
 * stored in another type: they fall back to the default or, for switches, read a number as a flag.
 */
package com.dalrira.powermaster.beans;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The remote configuration, as the config centre last delivered it (see AppConfigCenter), plus
 * the upgrade-success flag.
 */
public class ConfigSettings {
    private static final String PREFS_NAME = "config_settings";
    /**
     * update stores each value under its JSON field name, so these keys take effect only if the
     * config row uses exactly these names.
     */
    public static final String CHARGE_STAGE1_RATE = "charge_stage1_rate";
    public static final String CHARGE_STAGE2_RATE = "charge_stage2_rate";
    public static final String CHARGE_STAGE3_RATE = "charge_stage3_rate";
    public static final String MAGIC_SWITCH = "magic_switch";
    public static final String HOME_GIFT_BOX_SWITCH = "home_gift_box_switch";
    public static final String ADV_SHOW_INTERVAL = "adv_show_interval";
    public static final String ADV_MOBILE_NETWORK = "adv_mobile_network";
    private static final String UPGRADE_STATE = "upgrade_state";

    private static ConfigSettings sInstance;
    private final Context mApp;
    private final SharedPreferences mPrefs;

    private ConfigSettings(Context context) {
        // Holding the application context keeps the shared instance from keeping the passed
        // activity alive.
        mApp = context.getApplicationContext();
        mPrefs = mApp.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized ConfigSettings getInstance(Context context) {
        // one instance per application object
        if (sInstance == null || sInstance.mApp != context.getApplicationContext()) {
            sInstance = new ConfigSettings(context);
        }
        return sInstance;
    }

    /**
     * Stores every value of a config row under its own name; numbers as long, true/false as
     * boolean, anything else as text.
     */
    public void update(JSONObject config) {
        SharedPreferences.Editor editor = mPrefs.edit();
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = config.opt(key);
            // Numbers are stored as long, so 1.9 is stored as 1. A JSON null is skipped and leaves
            // any earlier value in place, and keys absent from the row are not removed.
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                editor.putLong(key, ((Number) value).longValue());
            } else if (value != null && value != JSONObject.NULL) {
                editor.putString(key, value.toString());
            }
        }
        // apply writes to disk in the background, but the new values can be read at once.
        editor.apply();
    }

    // Milliseconds per percent while the level is at most 20, at most 80, and above 80.
    public long getChargeStage1Rate() {
        return getLong(CHARGE_STAGE1_RATE, 60 * 1000L);
    }

    public long getChargeStage2Rate() {
        return getLong(CHARGE_STAGE2_RATE, 60 * 1000L);
    }

    public long getChargeStage3Rate() {
        return getLong(CHARGE_STAGE3_RATE, 90 * 1000L);
    }

    public boolean getMagicSwitch() {
        return getBoolean(MAGIC_SWITCH, true);
    }

    /**
     * The default comes from the caller and is used when the config has never sent this switch.
     */
    public boolean getHomeGiftBoxSwitch(boolean def) {
        return getBoolean(HOME_GIFT_BOX_SWITCH, def);
    }

    public long getAdvShowInterval() {
        return getLong(ADV_SHOW_INTERVAL, 10 * 60 * 1000L);
    }

    public boolean getAdvMobileNetworkSwitch() {
        return getBoolean(ADV_MOBILE_NETWORK, true);
    }

    public boolean getUpgradeState() {
        return mPrefs.getBoolean(UPGRADE_STATE, false);
    }

    public void setUpgradeState(boolean upgraded) {
        mPrefs.edit().putBoolean(UPGRADE_STATE, upgraded).apply();
    }

    private long getLong(String key, long def) {
        try {
            return mPrefs.getLong(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    private boolean getBoolean(String key, boolean def) {
        try {
            return mPrefs.getBoolean(key, def);
        } catch (ClassCastException e) {
            // A switch the config sent as a number is stored as long: 0 reads as false, and any
            // other value reads as true.
            return mPrefs.getLong(key, def ? 1 : 0) != 0;
        }
    }
}
