/*
 * Static helpers shared across the app: device-state queries (keyguard, screen, top task,
 * charging, system properties), thin wrappers over LocalSettings and ConfigSettings, small sysfs
 * reads, and a few process-wide flags. The flags (disabled, power connected, last unlock time) are
 * volatile statics that callers set and other code reads, and they live only as long as the
 * process. isShowKeyGuardTime reads the time stored by setLastPresentTime, so the one-second
 * hold-off works only if that setter is called on unlock.
 */
package com.dalrira.powermaster.utils;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.dalrira.news.d.trial.NtpClient;
import com.dalrira.news.utils.NetworkUtils;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.activities.KeyguardActivity;
import com.dalrira.powermaster.beans.ConfigSettings;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.powerstatus.BatteryStats;
import com.dalrira.powermaster.services.BusinessManagerService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

/**
 * Device state checks and small shared actions of the app.
 */
public class Utils {
    /** System properties that the ROM sets; both absent on ordinary devices. */
    private static final String PROP_CTA_MODE = "ro.powermaster.cta";
    private static final String PROP_PERMISSION_DIALOG = "ro.powermaster.permission_dialog";
    private static final String PROP_CTS_ONGOING = "persist.sys.cts_ongoing";
    /**
     * Sysfs file whose first line names the USB supply type; isQCFastCharging reads it.
     */
    private static final String QC_TYPE_PATH = "/sys/class/power_supply/usb/type";
    /** A lock screen asked for this soon after the user unlocked is not shown. */
    private static final long KEYGUARD_AFTER_PRESENT = 1000;
    /** The protection counts from the first network time the app saw. */
    private static final long OVERDUE_PERIOD = 30L * 24 * 3600 * 1000;

    /**
     * Process-wide flags, volatile so a write from one thread is seen by others. They start over
     * when the process restarts.
     */
    private static volatile boolean sDisabled;
    private static volatile boolean sPowerConnected;
    /**
     * -1 means no unlock has been recorded yet, which isShowKeyGuardTime treats as allowed.
     */
    private static volatile long sLastPresentTime = -1;

    public static void setDisabled(boolean disabled) {
        sDisabled = disabled;
    }

    public static boolean isDisabled() {
        return sDisabled;
    }

    public static boolean isApkInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks only for basic package info; what matters here is whether the lookup
            // throws.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isDeviceProvisioned(Context context) {
        // A missing setting counts as 0, so the device then reads as not set up.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) != 0;
    }

    public static void startCenterService(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setClass(context, BusinessManagerService.class);
        context.startService(intent);
    }

    public static void startKeyguardActivity(Context context, int showStatus) {
        Intent intent = new Intent(context, KeyguardActivity.class);
        intent.putExtra(Constants.SHOW_STATUS, showStatus);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a service or
        // application context rather than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Each of these three property checks returns false when its property is unset.
     */
    public static boolean isCTAMode() {
        return SystemProperties.getBoolean(PROP_CTA_MODE, false);
    }

    public static boolean shouldShowPermissionDialog() {
        return SystemProperties.getBoolean(PROP_PERMISSION_DIALOG, false);
    }

    public static boolean isCtsOngoing() {
        return SystemProperties.getBoolean(PROP_CTS_ONGOING, false);
    }

    public static boolean isChargeKeyguardEnabled(Context context) {
        return LocalSettings.getInstance(context).getChargeKeyguardSwitch();
    }

    public static boolean isInductionEnable(Context context) {
        return LocalSettings.getInstance(context).getInductionSwitch();
    }

    public static boolean isPhoneInCharging(Context context) {
        // Plug type 0 means no charger; any other value counts as charging.
        return new BatteryStats(context).getPlugType() != 0;
    }

    public static boolean isScreenLocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing system service reads as unlocked instead of throwing.
        return km != null && km.isKeyguardLocked();
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    public static boolean isAlarmOnTop(Context context) {
        String top = getTopActivityName(context);
        // Matches a top activity whose class name starts with com.android.deskclock and contains
        // Alarm. With no top activity, the empty name matches neither test.
        return top.startsWith("com.android.deskclock") && top.contains("Alarm");
    }

    public static boolean isChargeKeyguardInforground(Context context) {
        return KeyguardActivity.class.getName().equals(getTopActivityName(context));
    }

    /**
     * "" when unknown.
     */
    public static String getTopActivityName(Context context) {
        ComponentName top = getTopComponent(context);
        return top == null ? "" : top.getClassName();
    }

    /**
     * "" when unknown.
     */
    public static String getTopPackageName(Context context) {
        ComponentName top = getTopComponent(context);
        return top == null ? "" : top.getPackageName();
    }

    private static ComponentName getTopComponent(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the topmost task is requested. On newer Android releases getRunningTasks may
            // return only the caller's own tasks. A SecurityException gives null, which the public
            // getters turn into an empty name.
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (tasks != null && !tasks.isEmpty()) {
                return tasks.get(0).topActivity;
            }
        } catch (SecurityException e) {
            // no access to the task list
        }
        return null;
    }

    public static void setPowerConnectedState(boolean connected) {
        sPowerConnected = connected;
    }

    public static boolean isPowerConnected() {
        return sPowerConnected;
    }

    public static void setLastPresentTime() {
        // elapsedRealtime is unaffected by wall-clock changes and keeps counting through sleep.
        sLastPresentTime = SystemClock.elapsedRealtime();
    }

    /**
     * False for a moment after the user unlocked, so a late start does not cover the phone again.
     */
    public static boolean isShowKeyGuardTime() {
        // Example: an unlock recorded at 10,000 ms and a check at 10,800 give 800, which is not
        // over 1000, so the result is false. A check at 11,200 gives 1,200 and true.
        return sLastPresentTime < 0 || SystemClock.elapsedRealtime() - sLastPresentTime > KEYGUARD_AFTER_PRESENT;
    }

    public static void setLastWarningTime(Context context, long time) {
        LocalSettings.getInstance(context).setLastWarningTime(time);
    }

    /**
     * 0 city night, 1 simple.
     */
    public static int getCurrentSkin(Context context) {
        return LocalSettings.getInstance(context).getLockScreenSkin();
    }

    public static String getAdvId(Context context) {
        return LocalSettings.getInstance(context).getAdvId();
    }

    public static void setAdvId(Context context, String id) {
        LocalSettings.getInstance(context).setAdvId(id);
    }

    public static boolean isNetworkConnected(Context context) {
        return NetworkUtils.isNetworkConnected(context);
    }

    public static boolean isWifiConnected(Context context) {
        return NetworkUtils.isWifiConnected(context);
    }

    /**
     * True once the protection period has passed since the first network time this app saw.
     * Only network time counts, so neither the device clock nor the install date can end it.
     */
    public static boolean isOverDue(Context context) {
        NtpClient client = new NtpClient();
        if (!client.requestTime("pool.ntp.org", 10000)) {
            // A failed request counts as not overdue, so this check can return true only with a
            // working network.
            return false;
        }
        // The network time at the moment of sync plus the elapsed time since then, so the result
        // does not depend on the device clock.
        long now = client.getSyncedTime() + (SystemClock.elapsedRealtime() - client.getSyncElapsedRealtime());
        LocalSettings settings = LocalSettings.getInstance(context);
        long first = settings.getFirstNetworkTime();
        if (first <= 0) {
            // The first successful check only records the starting time and returns false.
            settings.setFirstNetworkTime(now);
            return false;
        }
        // The period is 30 days, or 2,592,000,000 ms, measured from that stored first time.
        return now - first > OVERDUE_PERIOD;
    }

    /**
     * On mobile data only when the config allows it.
     */
    public static boolean isAdvRequestAllowedByNw(Context context) {
        // Wi-Fi always allows the request; on other networks the config switch decides.
        return isWifiConnected(context) || ConfigSettings.getInstance(context).getAdvMobileNetworkSwitch();
    }

    public static boolean isAdvShowIntervalTimeout(Context context) {
        long last = LocalSettings.getInstance(context).getDisplayTime();
        // Math.abs makes a stored time that lies in the future, as after the clock was set back,
        // count as elapsed once it is far enough away.
        return Math.abs(System.currentTimeMillis() - last) > ConfigSettings.getInstance(context).getAdvShowInterval();
    }

    /**
     * Build.HARDWARE, e.g. "mt6755" or "qcom"; may be null.
     */
    public static String getHardwareType() {
        return Build.HARDWARE;
    }

    /**
     * Qualcomm fast chargers show as an HVDCP supply type.
     */
    public static boolean isQCFastCharging() {
        String type = readLine(QC_TYPE_PATH);
        // Null when the file is missing or unreadable, which reads as not fast charging.
        return type != null && type.contains("HVDCP");
    }

    /**
     * The number in the file, 0 when it cannot be read.
     */
    public static int readChargeCurrent(String path) {
        String line = readLine(path);
        try {
            // Surrounding whitespace is trimmed. A blank or non-numeric line gives 0, just as a
            // missing file does.
            return line == null ? 0 : Integer.parseInt(line.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String readLine(String path) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            // Only the first line is read. Any exception, such as a missing file, gives null.
            return reader.readLine();
        } catch (Exception e) {
            return null;
        } finally {
            // Closed in finally so the reader is released on both paths; a failure to close is
            // ignored.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Deletes the apk that UpgradeService downloaded.
     */
    public static void deleteUpgradePkg(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when external storage is unavailable, and then nothing
        // is deleted.
        if (dir != null) {
            // The file is the package name plus .apk, inside the app's external Downloads folder.
            File apk = new File(dir, context.getPackageName() + ".apk");
            if (apk.exists()) {
                apk.delete();
            }
        }
    }

    /**
     * The text with its suffix at half size, all white when asked.
     */
    public static CharSequence getLevelSpannableString(Context context, String text, String suffix, boolean white) {
        SpannableString spannable = new SpannableString(text);
        // lastIndexOf picks the last occurrence: text "42%" with suffix "%" gives start 2 and a
        // span over 2..3. A null or absent suffix adds no size span.
        int start = suffix == null ? -1 : text.lastIndexOf(suffix);
        if (start >= 0) {
            spannable.setSpan(new RelativeSizeSpan(0.5f), start, start + suffix.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (white) {
            // The colour span covers the whole text, suffix included.
            spannable.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
