/*
 * Posts and cancels the app's three notifications, each under its own id, through one private
 * notify() that builds them all on a single channel. showNotification handles the resident
 * temperature notification and then always runs showOverheatAlert. showOverheatAlert limits how
 * often the alert appears, using times kept in LocalSettings. Ongoing notifications carry no
 * delete intent; the alert can be dismissed and reports its removal to BusinessManagerService.
 */
package com.dalrira.powermaster.widgets;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.activities.SettingActivity;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.services.BusinessManagerService;

/**
 * The app's notifications: the resident temperature one, the overheat alert and the charge-time
 * one. A tap opens SettingActivity with clear_notification (true for the alert).
 */
public class NotificationMgr {
    private static final String CHANNEL_ID = "power_master";
    /**
     * Each id is also the request code of that notification's PendingIntents, so with
     * FLAG_UPDATE_CURRENT the tap extras of one notification cannot overwrite another's.
     */
    public static final int TEMPERATURE_NOTIFICATION_ID = 1;
    public static final int OVERHEAT_NOTIFICATION_ID = 2;
    public static final int CHARGE_NOTIFICATION_ID = 3;
    /** The alert starts at this battery temperature (°C). */
    public static final int OVERHEAT_TEMPERATURE = 45;
    /** One alert per hour at most, counted from the last alert or tap. */
    private static final long WARNING_INTERVAL = 60 * 60 * 1000L;

    public static void showNotification(Context context, boolean tempOn, boolean overheatOn, int temperature) {
        if (tempOn) {
            notify(context, TEMPERATURE_NOTIFICATION_ID,
                    context.getString(R.string.notification_temperature_title),
                    context.getString(R.string.notification_temperature_text, temperature), false, true);
        } else {
            // With the switch off the resident notification is cancelled; the alert below is
            // handled in either case.
            cancelNotification(context);
        }
        showOverheatAlert(context, overheatOn, temperature);
    }

    /**
     * The overheat alert, while charging too; cancelled when its switch is off.
     */
    public static void showOverheatAlert(Context context, boolean overheatOn, int temperature) {
        if (overheatOn && temperature >= OVERHEAT_TEMPERATURE) {
            LocalSettings settings = LocalSettings.getInstance(context);
            long now = System.currentTimeMillis();
            // The later of the last alert and the last tap counts: an alert at 10:00 and a tap at
            // 10:20 mean no new alert before 11:20. Math.abs also lets a clock set back by more
            // than an hour allow one.
            long last = Math.max(settings.getLastWarningTime(), settings.getLastClickNotificationTime());
            if (Math.abs(now - last) > WARNING_INTERVAL) {
                // The time is stored before posting, so repeated readings within the hour post
                // nothing more.
                settings.setLastWarningTime(now);
                notify(context, OVERHEAT_NOTIFICATION_ID,
                        context.getString(R.string.notification_overheat_title),
                        context.getString(R.string.notification_overheat_text, temperature), true, false);
            }
        } else if (!overheatOn) {
            cancelCustomNotification(context);
        }
    }

    /**
     * The charge-time notification, shown instead of the temperature one while charging.
     */
    public static void showChargeNotification(Context context, CharSequence title, CharSequence text) {
        notify(context, CHARGE_NOTIFICATION_ID, title, text, false, true);
    }

    /** Cancels the resident temperature notification. */
    public static void cancelNotification(Context context) {
        getManager(context).cancel(TEMPERATURE_NOTIFICATION_ID);
    }

    public static void cancelAll(Context context) {
        NotificationManager nm = getManager(context);
        nm.cancel(TEMPERATURE_NOTIFICATION_ID);
        nm.cancel(OVERHEAT_NOTIFICATION_ID);
        nm.cancel(CHARGE_NOTIFICATION_ID);
    }

    public static void cancelChargeNotification(Context context) {
        getManager(context).cancel(CHARGE_NOTIFICATION_ID);
    }

    /** Cancels the overheat alert. */
    public static void cancelCustomNotification(Context context) {
        getManager(context).cancel(OVERHEAT_NOTIFICATION_ID);
    }

    private static void notify(Context context, int id, CharSequence title, CharSequence text,
            boolean alert, boolean ongoing) {
        NotificationManager nm = getManager(context);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from Android O on. Creating a channel again with an existing id is
            // allowed and does not reset the user's settings for it.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent open = new Intent(context, SettingActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        open.putExtra(Constants.EXTRA_CLEAR_NOTIFICATION, alert);
        Intent delete = new Intent(Constants.ACTION_NOTIFICATION_DELETED);
        delete.setClass(context, BusinessManagerService.class);
        // From Android 12 on, a PendingIntent must state its mutability, hence FLAG_IMMUTABLE.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Alerts get the warning icon and are cancelled on tap; the others are ongoing and use the
        // charging icon.
        builder.setSmallIcon(alert ? android.R.drawable.stat_sys_warning : android.R.drawable.ic_lock_idle_charging)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(ongoing)
                .setAutoCancel(alert)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open, flags));
        if (alert) {
            // Only the alert gets a delete intent, so dismissing it starts BusinessManagerService
            // with ACTION_NOTIFICATION_DELETED.
            builder.setDeleteIntent(PendingIntent.getService(context, id, delete, flags));
        }
        nm.notify(id, builder.build());
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
