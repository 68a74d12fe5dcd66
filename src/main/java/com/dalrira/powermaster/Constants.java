/*
 * Holds the app's shared constants in one interface. They are debug and test switches read from
 * system log properties and the build type, a log tag, intent actions and extras, and small
 * integer codes for feature types, list positions, upgrades, skins, charging-screen state and ad
 * results. It also holds the string names and parameter keys of analytics events. Every field is
 * implicitly public, static and final, so a class can read them as Constants.X or, by implementing
 * the interface, by bare name. Most values are compile-time constants that get inlined into
 * callers, while DBG, ADV_TEST and TAG are computed once when the interface is first initialized.
 */
package com.dalrira.powermaster;

import android.os.Build;
import android.util.Log;

public interface Constants {
    /**
     * True when the tag power_master is loggable at VERBOSE, which is set through the
     * log.tag.power_master system property, or when the build type is not user, as on userdebug or
     * eng builds. It is evaluated once at initialization, so changing the property later has no
     * effect until the process restarts.
     */
    public static final boolean DBG = Log.isLoggable("power_master", Log.VERBOSE) || !"user".equals(Build.TYPE);
    /**
     * Read the same way from the pw_adv_test tag but with no build-type fallback, so it stays
     * false on non-user builds unless the property is set.
     */
    public static final boolean ADV_TEST = Log.isLoggable("pw_adv_test", Log.VERBOSE);
    /**
     * substring(0,8) keeps the first eight characters, 3.5.1100, so the tag is
     * PowerMaster_3.5.1100. Being a method result, it is not a compile-time constant and is not
     * inlined into callers.
     */
    public static final String TAG =  "PowerMaster_" + "3.5.1100_VER_32516591336602".substring(0,8);
    public static final String APP_NAME = "PowerMaster";
    public static final String APP_VERSION = "3.0.0";
    public static final String APP_KEY ="YOUR_APP_KEY";

    public static final String BOOT_COMPLETED = "boot_complete";
    public static final String ACTION_APP_START = "com.dalrira.powermaster.action.APP_START";

    /**
     * Install states are strings, so comparisons must use equals, since == only matches the same
     * instance.
     */
    public static final String INSTALL_IDLE = "idle";
    public static final String INSTALL_INSTALLING = "installing";

    public static final String EXTRA_CLEAR_NOTIFICATION = "clear_notification";
    public static final String ACTION_NOTIFICATION_DELETED = "com.dalrira.powermaster.action.NOTIFICATION_DELETED";
    public static final String EXTRA_TAB_INDEX = "tab_index";
    
    /**
     * Integer codes in different groups reuse the same values: TYPE_POWER_SAVE, PAGE_KEYGUARD,
     * CONFIRM_CLOSE and UPGRADE_WAY_NORMAL are all 1. A bare int therefore means something only
     * alongside the group it came from.
     */
    public static final int TYPE_POWER_SAVE = 1;
    public static final int TYPE_TEMPERATURE_COOLING = 2;
    public static final int TYPE_POWER_USAGE_DETECT = 3;
    public static final int TYPE_APP_OPTIMIZE = 4;
    
    /**
     * Positions start at 0, unlike the TYPE_ codes above, which start at 1.
     */
    public static final int POS_ONE_KEY_POWER_SAVE = 0;
    public static final int POS_ONE_KEY_COOLING = 1;
    public static final int POS_ENTIRE_NOTIFICATION = 2;
    
    public static final int SUPPORT_MIN_SCREEN_HEIGHT = 800;
    /**
     * These codes run 0, 1 and 3, and no constant here has the value 2.
     */
    public static final int SHOW_CLOSE_DIALOG = 0;
    public static final int CONFIRM_CLOSE = 1;
    public static final int APPLICATION_IS_DIED = 3;
    

    public static final int UNLOCK_PATTERN_SLIDE_UP = 0;
    public static final int UNLOCK_PATTERN_SLIDE_RIGHT = 1;
    
    public static final int PAGE_KEYGUARD = 1;//analytics
    public static final int PAGE_TEMPERATURE_COOLING = 2;//analytics
    public static final int PAGE_POWER_USAGE_DETAIL = 3;//analytics
    public static final int SHOW_SYSTEM_APP = 0;
    public static final int HIDE_SYSTEM_APP = 1;

    public static final int ENTRY_POWER_USAGE = 0;
    public static final int ENTRY_POWER_USAGE_DETAIL = 1;

    /**
     * Analytics facade
     */
    public static final String ADV_MID = "mid";
    public static final String CLICK_MENU = "clickMenu";
    public static final String CLICK_CLOSE = "clickCloseBtn";
    public static final String CLICK_UNINSTALL = "clickUninstallBtn";
    public static final String CLICK_ENTRY = "clickEntry";
    public static final String AD_SOURCE = "AdSource";
    public static final String AD_SOURCE_HOLA = "hola";
    /**
     * WAY and UPGRADE_WAY below hold the same string, way, so events built with either name use
     * the same key.
     */
    public static final String WAY = "way";
    public static final String FAILED_REASON = "failReason";
    public static final String SHOW_STATUS = "showStatus";
    public static final String REQUEST_ADV = "requestAD";
    public static final String SHOW_PAGE = "showPage";
    public static final String SHOW_AD = "showAD";
    
    public static final String ADV_REQUEST = "AdvRequestNew";
    public static final String ADV_SHOW = "AdShowNew";
    public static final String ADV_CLICK = "AdClickNew";
    public static final String KEYGUARD_SHOW = "ChargeLockScreenShow";
    public static final String KEYGUARD_SWITCH = "KeyguardSwitch";
    public static final String KEYGUARD_EXIT = "KeyguardExit";
    public static final String START_CORE_SERVICE = "StartCoreService";
    public static final String SETTING_CLICK = "SettingClick";
    public static final String SKIN_SELECT = "SkinSelect";
    public static final String TIPS_SHOW = "TipsShow";
    public static final String TIPS_CLOSE = "TipsClose";
    public static final String TIPS_CLICK = "TipsClick";
    public static final String UNLOCK_SELECT = "UnlockSelect";
    public static final String INDUCTION_SHOW = "inductionShow";
    public static final String INDUCTION_CLICK = "inductionClick";
    public static final String SWITCH_STATUS = "status";

    public static final String APP_UPGRADE = "AppUpgrade";
    public static final String POWER_CONNECTED = "UserCharge";
    public static final String POWER_CONSUMPTION_STATS = "PowerConsumptionStats";
    public static final String SAFETY_PROTECTION_SHOW = "SafetyProtectionShow";
    public static final String SAFETY_PROTECTION_CLICK = "SafetyProtectionClick";
    public static final String TEMPERATURE_COOLING_TAB_SHOW = "TemperatureCoolingTabShow";
    public static final String POWER_CHARGE_TAB_SHOW = "PowerChargeTabShow";
    public static final String POWER_SAVE_TAB_SHOW = "PowerSaveTabShow";
    public static final String TEMPERATURE_COOLING_RESULT_SHOW = "TemperatureCoolingResultShow";
    public static final String POWER_SAVE_RESULT_SHOW = "PowerSaveResultShow";
    public static final String OPEN_KEYGUARD = "OpenKeyguard";
    public static final String CLOSE_KEYGUARD = "CloseKeyguard";
    public static final String MAIN_UI_SHOW = "MainUIShow";
    public static final String CHARGE_TIPS_CLICK = "ChargeTipsClick";
    public static final String RECOMMEND_APP_SHOW = "RecommendAppShow";
    /**
     * Each recommend-app id has its own test id: 1038 pairs with 1039 for the usage detail page,
     * and 1023 pairs with 1027 for the other.
     */
    public static final String USAGE_DETAIL_RECOMMEND_APP_MID = "1038";
    public static final String USAGE_DETAIL_RECOMMEND_APP_TEST_MID = "1039";
    public static final String RECOMMEND_APP_MID = "1023";
    public static final String RECOMMEND_APP_TEST_MID = "1027";
    public static final String OPEN_TEMPERATURE_NOTIFICATION = "OpenTemperatureNotification";
    public static final String CLOSE_TEMPERATURE_NOTIFICATION = "CloseTemperatureNotification";
    public static final String ONE_KEY_COOLING_CLICK = "OneKeyCoolingClick";
    public static final String ONE_KEY_SAVE_POWER_CLICK = "OneKeySavePowerClick";
    public static final String UPGRADE_RESULT = "result";
    public static final String UPGRADE_WAY = "way";
    
    public static final String CHARGING_STATE_CLICK = "chargingStateClick";
    public static final String UNCHARGED_STATE_CLICK = "unchargedStateClick";
    public static final String EXTEND_TIME = "extendTime";
    public static final String CONSUME_STATE = "consumeState";
    
    public static final String FREEZER_SHOW = "FreezerShow";
    public static final String FREEZER_CLICK = "FreezerClick";
    
    public static final String OVERHEAT_NOTIFICATION_CLICK = "OverheatNotificationClick";
    public static final String OVERHEAT_NOTIFICATION_BUTTON_CLICK = "OverheatNotificationButtonClick";
    public static final String KEYGUARD_COOLING_CLICK = "KeyguardCoolingClick";
    public static final String CLOSE_OVERHEAT_NOTIFICATION = "CloseOverheatNotification";
    public static final String OPEN_OVERHEAT_NOTIFICATION = "OpenOverheatNotification";
    public static final String TEMPERATURE_NOTIFICATION_CLICK = "TemperatureNotificationClick";
    
    public static final String CLOSE_COUNT = "closeCount";
    
    /**
     * Promotion
     */
    public static final String PARAMETER_ANDROID_VERSION = "android_version";
    public static final String PARAMETER_APP_VERSION = "app_version";
    public static final String PARAMETER_APP_SIGNATURE = "app_signature";
    public static final String PARAMETER_CHANNEL = "channel";
    public static final String PARAMETER_MODE = "mode";
    public static final String PARAMETER_M1 = "m1";
    public static final String ABROAD_PACKAGE_NAME = "com.dalrira.powermasterintl";
    
    // app upgrade
    public static final int UPGRADE_WAY_SILENT = 0;
    public static final int UPGRADE_WAY_NORMAL = 1;
    public static final int UPGRADE_WAY_GP = 2;
    public static final int UPGRADE_RESULT_SUCCESS = 1;
    public static final int UPGRADE_RESULT_FAIL = 2;
    public static final int UPGRADE_SOURCE_GP = 1;
    public static final int UPGRADE_SOURCE_OS = 2;
    
    /**
     * Skin codes start at 0x00, so an int field that was never set reads as CITY_LIGHT_SKIN.
     */
    public static final int CITY_LIGHT_SKIN = 0x00;
    public static final int SIMPLE_SKIN = 0x01;
    
    // Power connected state
    public static final int STATE_HIDE = 0x00;
    public static final int STATE_SHOW = 0x01;
    
    // Status source at power connected state
    public static final int STATUS_SCREEN_ON_WITH_LOCK = 0x02;
    public static final int STATUS_SCREEN_OFF = 0x03;
    public static final int STATUS_POWER_ON = 0x04;
    public static final int STATUS_MANUAL_OPEN = 0x05;
    public static final int STATUS_SKIN_CHANGED = 0x06;
    
    public static final String OPEN_WAY = "openWay";
    
    /**
     * The REMOTE_ codes and USER_GRANTED form one sequence from 0 to 3.
     */
    public static final int REMOTE_NOT_HANDLE = 0;
    public static final int REMOTE_FORCE_SHOW = 1;
    public static final int REMOTE_GRANTED = 2;
    public static final int USER_GRANTED = 3;
    
    public static final String THEME = "theme";
    
    public static final String GIFT_BOX_CLICKED = "GiftBoxClicked";
    public static final String HOME_GIFT_BOX_CLICKED = "HomeGiftBoxClicked";
    
    /**
     * In decimal these are 37 and 39.
     */
    public static final int NORMAL_TEMPERATURE = 0x25;
    public static final int LITTLE_HIGH_TEMPERATURE = 0x27;
    
    // View types
    public static final int ADV_VIEW_TYPE = 2011;
    public static final int POWER_VIEW_TYPE = 2012;
    public static final int CLEAN_VIEW_TYPE = 2013;
    public static final int HOLA_AD_TYPE = 2014;
    public static final int OVERHEAT_INFO_TYPE = 2015;
    public static final int RECOMMEND_APP_TYPE = 2016;
    
    public static final String OVERHEAT_SWITCH = "overheat_switch";
    public static final String TEMP_SWITCH = "temp_switch";
    
    /**
     * Result codes skip 0x02, and REPLACED_BY_NEW_DATA below has that value.
     */
    public static final int RESULT_NO_AD = 0x00;
    public static final int RESULT_HAS_AD = 0x01;
    public static final int RESULT_NO_NETWORK = 0x03;
    public static final int RESULT_IN_PROTECTION = 0x04;
    
    /**
     * Failure reasons use 0x03 and 0x06, which overlap RESULT_NO_NETWORK and no other result code,
     * so they must be read only as reasons.
     */
    public static final int FAIL_REASON_COVER = 0x03;
    public static final int FAIL_REASON_USER_CANCEL = 0x06;
    
    public static final int REPLACED_BY_NEW_DATA = 0x02;
}
