/*
 * Robolectric test of the floating induction button that BusinessManagerService shows when its own
 * charging lock screen is switched off. setUp turns that switch off, allows overlays, locks the
 * keyguard and posts a USB charging battery state before creating the service, so the service
 * starts from those conditions. send delivers an action, runs the service's handler looper and
 * returns its private FloatWindowManager, so each check sees the state after the work has run. The
 * test also checks that InductionPhoneStateListener turns a ringing call into ACTION_PHONE_COMING
 * for the service.
 */
package com.dalrira.powermaster.induction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.services.BusinessManagerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;

/**
 * The induction helper, with the charging lock screen off: the floating button on screen on, the
 * tips behind it, and a call taking them away.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowManagerTest {
    private Context app;
    private ServiceController<BusinessManagerService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LocalSettings.getInstance(app).setChargeKeyguardSwitch(false);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        controller = Robolectric.buildService(BusinessManagerService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Delivers the action as a start command, idles the service's handler looper so the queued
     * work runs, then reads the private mFwManager field.
     */
    private FloatWindowManager send(String action) throws Exception {
        controller.withIntent(new Intent(action)).startCommand(0, 1);
        Field field = BusinessManagerService.class.getDeclaredField("mMessageHandler");
        field.setAccessible(true);
        shadowOf(((Handler) field.get(controller.get())).getLooper()).idle();
        field = BusinessManagerService.class.getDeclaredField("mFwManager");
        field.setAccessible(true);
        return (FloatWindowManager) field.get(controller.get());
    }

    @Test
    public void screenOnShowsTheButtonAndACallRemovesIt() throws Exception {
        // Screen on while locked and charging shows the button, and getState then reports 1.
        FloatWindowManager manager = send(Intent.ACTION_SCREEN_ON);
        assertTrue(manager.isShowing());
        assertEquals(1, manager.getState());

        manager = send(BusinessManagerService.ACTION_PHONE_COMING);
        assertFalse(manager.isShowing());

        // Empties the started-service queue so the next intent read is the one the listener
        // starts.
        while (shadowOf((android.app.Application) app).getNextStartedService() != null) {
        }
        // A ringing call must reach the service as ACTION_PHONE_COMING, the same action that hid
        // the button above.
        new InductionPhoneStateListener(app).onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "");
        assertEquals(BusinessManagerService.ACTION_PHONE_COMING,
                shadowOf((android.app.Application) app).getNextStartedService().getAction());
    }
}
