package com.dalrira.news.d.trial;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Decides whether the app has left its trial phase. The outcome is stored as a hash of the package
 * name; it is only ever set here and never cleared.
 */
public class NoviceManager {

    private static final String SP_CONFIG = "novice_config";
    private static final String CONFIG_HAS_GROWN_UP = "hasGrownUp";
    private static final String CONFIG_LAST_TIME = "lastTime";

    /**
     * Three days: 3 * 24 * 3600 * 1000 = 259,200,000 ms.
     */
    private static long trialPeriodMillis = 3*24*3600*1000L;

    private static String encryptTimestamp(String key, long time) {
        return CryptoUtils.aesTransform(String.valueOf(time), key, 1);
    }

    /**
     * Negative values become 0, which ends the trial at the next successful time check.
     */
    public static void setTrialPeriod(long millis) {
        trialPeriodMillis = millis >= 0 ? millis : 0;
    }

    /**
     * Returns false until the flag is stored. The time check runs asynchronously, so a later call
     * can return true. When the log system package is present, a non-zero secure setting ends the
     * trial instead.
     */
    public static boolean isGrownUp(Context ctx) {
        if (ctx == null)
            return false;

        ctx = ctx.getApplicationContext();

        if (hasGrownUp(ctx))
            return true;

        if (isLogSystemInstalled(ctx)) {
            try {
                int closed = Settings.Secure.getInt(ctx.getContentResolver(), "at_closed", 0);
                if (closed != 0) {
                    markGrownUp(ctx);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Network time is used here, not the device clock.
            checkNtpTime(ctx);
        }

        return false;
    }

    /**
     * Returns the stored first-use time; when it is missing or invalid, stores and returns now
     * (or 0 if it cannot be encrypted).
     */
    private static long resolveLastTime(Context ctx, long now) {
        // Unreadable, non-numeric and below-threshold values are all replaced by now, so the trial
        // restarts from that moment.
        SharedPreferences config = ctx.getSharedPreferences(SP_CONFIG, Context.MODE_PRIVATE);
        String last = config.getString(CONFIG_LAST_TIME, null);

        long lastTime = 0L;
        SharedPreferences.Editor editor = config.edit();

        // The same package-derived string encrypts and decrypts, so the stored time is tied to
        // this package name.
        String key = CryptoUtils.hashRepeatedly(ctx.getPackageName(), 2);

        if (TextUtils.isEmpty(last)) {
            last = encryptTimestamp(key, now);
            if (TextUtils.isEmpty(last))
                return lastTime;
            editor.putString(CONFIG_LAST_TIME, last);
            editor.apply();
            return now;
        }

        last = CryptoUtils.aesTransform(last, key, 2);

        if (TextUtils.isEmpty(last)) {
            last = encryptTimestamp(key, now);
            if (TextUtils.isEmpty(last))
                return lastTime;
            editor.putString(CONFIG_LAST_TIME, last);
            editor.apply();
            return now;
        }

        try {
            lastTime = Long.valueOf(last);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (lastTime < 1499136225000L) {
            last = encryptTimestamp(key, now);
            if (TextUtils.isEmpty(last))
                return 0;
            editor.putString(CONFIG_LAST_TIME, last);
            editor.apply();
            return now;
        }

        return lastTime;
    }

    private static void checkNtpTime(final Context ctx) {
        if (!hasGrownUp(ctx) && !isLogSystemInstalled(ctx)) {
            new NtpSyncTask(new TimeCallback() {
                @Override
                public void onTimeReceived(long mills) {
                    // A failed lookup reports 0, which this threshold rejects, so nothing is
                    // stored. With the default period, a first-use time T ends the trial once
                    // network time reaches T + 259,200,000.
                    if (mills >= 1499136225000L) {
                        long lastTime = resolveLastTime(ctx, mills);
                        if (lastTime + trialPeriodMillis <= mills) {
                            markGrownUp(ctx);
                        }
                    }
                }
            }).execute();
        }
    }

    private static void markGrownUp(Context ctx) {
        SharedPreferences config = ctx.getSharedPreferences(SP_CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();
        editor.putString(CONFIG_HAS_GROWN_UP, CryptoUtils.hashRepeatedly(ctx.getPackageName(), 3));
        editor.apply();
    }

    private static boolean hasGrownUp(Context ctx) {
        SharedPreferences config = ctx.getSharedPreferences(SP_CONFIG, Context.MODE_PRIVATE);
        String encrypted = config.getString(CONFIG_HAS_GROWN_UP, null);
        if (!TextUtils.isEmpty(encrypted)) {
            String value = CryptoUtils.hashRepeatedly(ctx.getPackageName(), 3);
            return TextUtils.equals(value, encrypted);
        }
        return false;
    }

    private static boolean isLogSystemInstalled(Context ctx) {
        return PackageVersion.getVersionCode(ctx, "com.dalrira.logsystem") >= 129;
    }
}
