/*
 * Drives BusinessManagerService under Robolectric. setUp sends a sticky battery broadcast at 470
 * tenths of a degree (47 °C) before creating the service. The tests then turn the two notification
 * switches on or off through a start command, and drain the service's handler looper and then the
 * main looper. After that, the posted notifications are read back from the shadow
 * NotificationManager by their ids.
 */
package com.dalrira.powermaster.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;

import com.dalrira.powermaster.activities.SettingActivity;
import com.dalrira.powermaster.services.BusinessManagerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

/**
 * Temperature and overheat notifications as the service shows them from the battery broadcasts,
 * switched by NOTIFICATION_SWITCH_CHANGED.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationMgrTest {
    private Context app;
    private ServiceController<BusinessManagerService> controller;
    private NotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A sticky broadcast is delivered to a receiver when it registers, so the service can read
        // this 47 °C battery state without a later send.
        app.sendStickyBroadcast(battery(470));
        controller = Robolectric.buildService(BusinessManagerService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private static Intent battery(int tenthsOfDegree) {
        // Not plugged in (0), at level 60 of scale 100; only the temperature varies between calls.
        return battery(tenthsOfDegree, 0);
    }

    private static Intent battery(int tenthsOfDegree, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 60).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfDegree)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    private void switches(boolean temp, boolean overheat) throws Exception {
        // Start flags 0 and start id 1. The extras temp_switch and overheat_switch carry the
        // wanted switch states, and idle() then lets the service act on them.
        controller.withIntent(new Intent(BusinessManagerService.ACTION_NOTIFICATION_SWITCH_CHANGED)
                .putExtra("temp_switch", temp).putExtra("overheat_switch", overheat)).startCommand(0, 1);
        idle();
    }

    /** Runs the service's handler thread, where its battery receiver runs too, then the main one. */
    private void idle() throws Exception {
        // The handler is private, so reflection reaches it to get its looper. That looper is idled
        // before the main one, so anything it posts to the main looper runs in the second idle.
        Field field = BusinessManagerService.class.getDeclaredField("mMessageHandler");
        field.setAccessible(true);
        shadowOf(((Handler) field.get(controller.get())).getLooper()).idle();
        shadowOf(app.getMainLooper()).idle();
    }

    @Test
    public void switchesShowAndCancelTheNotifications() throws Exception {
        switches(true, true);
        Notification temperature = shadowOf(nm).getNotification(NotificationMgr.TEMPERATURE_NOTIFICATION_ID);
        // 470 tenths of a degree must show as whole degrees, "47 °C".
        assertTrue(temperature.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("47 °C"));
        Notification overheat = shadowOf(nm).getNotification(NotificationMgr.OVERHEAT_NOTIFICATION_ID);
        assertNotNull(overheat);

        // a tap opens the settings screen, telling it to clear the alert
        Intent tap = shadowOf(overheat.contentIntent).getSavedIntent();
        assertEquals(SettingActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("clear_notification", false));
        // The extra must be present and false, not absent. get returns Boolean.FALSE only when
        // clear_notification was put explicitly; a missing key gives null and fails.
        assertEquals(Boolean.FALSE, shadowOf(temperature.contentIntent).getSavedIntent().getExtras().get("clear_notification"));

        // the next battery change updates the temperature; the alert is not repeated within the hour
        nm.cancel(NotificationMgr.OVERHEAT_NOTIFICATION_ID);
        app.sendStickyBroadcast(battery(480));
        idle();
        assertTrue(shadowOf(nm).getNotification(NotificationMgr.TEMPERATURE_NOTIFICATION_ID)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("48 °C"));
        assertNull(shadowOf(nm).getNotification(NotificationMgr.OVERHEAT_NOTIFICATION_ID));

        switches(false, false);
        // With both switches off, the count must be zero across all ids, not just for the two
        // checked above.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void anOverheatWhileChargingWithBothSwitchesOnPostsTheAlert() throws Exception {
        // 500 tenths is 50 °C on AC power, sent before the switches change. The test expects both
        // a charge notification and an alert whose text contains "50".
        app.sendStickyBroadcast(battery(500, BatteryManager.BATTERY_PLUGGED_AC));
        switches(true, true);
        assertNotNull(shadowOf(nm).getNotification(NotificationMgr.CHARGE_NOTIFICATION_ID));
        assertTrue(shadowOf(nm).getNotification(NotificationMgr.OVERHEAT_NOTIFICATION_ID)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("50"));
    }
}
