/*
 * Robolectric test of ChargeTimeHelper's learned charge-time estimate. setUp clears the private
 * static singleton and posts a sticky battery broadcast at level 10 on AC before getInstance, so
 * the helper is built against that battery state; tearDown clears the fast-charge flag and the
 * singleton again. The test saves ten stage-1 samples through StepItemSerializer and checks the
 * estimate built from them. It then feeds level changes to two listeners and checks the
 * notification they produce. Finally it reloads the saved samples to see how a new charge updates
 * them.
 */
package com.dalrira.powermaster.chargetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.dalrira.powermaster.utils.ChargeNotificationHelper;
import com.dalrira.powermaster.widgets.NotificationMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The charge-time estimate: learned per stage and charger type, kept in json files, reported to
 * the listeners and shown by ChargeNotificationHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargeTimeHelperTest {
    private Context app;
    private ChargeTimeHelper helper;
    /**
     * Listener calls in arrival order, compared as one string.
     */
    private final List<String> reports = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cleared before getInstance so the helper reads this test's battery broadcast rather than
        // keeping the instance from an earlier test.
        setSingleton(null);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        helper = ChargeTimeHelper.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        helper.setFastCharge(false);
        setSingleton(null);
    }

    /**
     * Writes the private static mInstance by reflection; null makes the next getInstance build a
     * fresh helper.
     */
    private static void setSingleton(ChargeTimeHelper value) throws Exception {
        Field field = ChargeTimeHelper.class.getDeclaredField("mInstance");
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void learnsKeepsAndReportsTheTimeLeft() throws Exception {
        StepItemSerializer serializer = new StepItemSerializer(app);
        LinkedList<StepItem> learned = new LinkedList<>();
        for (int i = 0; i < 10; i++) {
            learned.add(new StepItem(1, 70000));
        }
        // Ten stage-1 samples of 70000 each, saved under the AC stage-1 file name that
        // initChargeData loads.
        serializer.saveStepItems(learned, "ac_stage1.json");

        helper.initChargeData();
        // stage 1 uses the ten learned samples, stages 2 and 3 the configured rates
        assertEquals(70000L * 10 + 60000L * 60 + 90000L * 20, helper.calculateChargeLeftTime(10));

        // As a listener, ChargeNotificationHelper posts the charge notification checked below.
        helper.registerChargeTimeLeftListener(new ChargeNotificationHelper(app));
        helper.registerChargeTimeLeftListener(new ChargeTimeHelper.ChargeTimeLeftListener() {
            public void onChargeTimeChanged(long left, int level, int temperature) {
                reports.add("time " + level + " " + temperature);
            }

            public void onChargeTypeChanged(boolean fast, long left, int level) {
                reports.add("type " + fast);
            }
        });
        helper.handleChargeLeftTime(10, 31);
        helper.handleChargeLeftTime(11, 32);
        // setFastCharge reports a type change rather than a time change, so the list ends with
        // type true.
        helper.setFastCharge(true);
        assertEquals("[time 10 31, time 11 32, type true]", reports.toString());

        // The notification under CHARGE_NOTIFICATION_ID must show the fast-charging title and the
        // last reported temperature, 32.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationMgr.CHARGE_NOTIFICATION_ID);
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("Fast charging"));
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("32 °C"));

        // a new AC charge goes on from the kept samples: the oldest goes, the newest is kept
        helper.saveChargeData();
        helper.setFastCharge(false);
        helper.initChargeData();
        // Going from 12 to 14 after a fresh init adds samples; the saved list stays at ten
        // entries, and its last entry has step 2 and a time under the old 70000.
        helper.handleChargeLeftTime(12, 30);
        helper.handleChargeLeftTime(14, 30);
        helper.saveChargeData();
        LinkedList<StepItem> kept = serializer.loadStepItems("ac_stage1.json");
        assertEquals(10, kept.size());
        assertEquals(2, kept.getLast().getStep());
        assertTrue(kept.getLast().getTime() < 70000);
    }
}
