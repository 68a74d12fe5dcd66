/*
 * Robolectric tests of how BusinessManagerService answers each action it is started with. setUp
 * starts the local time server, posts a charging battery state, locks the keyguard, creates the
 * service and drops any activity that was started. tearDown resets the static unlock time, the
 * power-connected flag and both RegisterCenter observers, which outlive a service. send delivers
 * an intent as a start command and idles the service's handler looper, so every check runs after
 * the service has handled it; keyguardStatus then takes the started activity and reads its
 * showStatus. Observers that record into one list show which callbacks the actions reach, and in
 * what order.
 */
package com.dalrira.powermaster.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.dalrira.powermaster.activities.KeyguardActivity;
import com.dalrira.powermaster.advsource.AdvBusinessDelegate;
import com.dalrira.powermaster.advsource.BackupData;
import com.dalrira.powermaster.beans.RequestInfo;
import com.dalrira.powermaster.dataobserver.AdvDataObserver;
import com.qihoo.sdk.report.e_2;
import android.net.ConnectivityManager;
import com.dalrira.powermaster.activities.SettingActivity;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.beans.ConfigSettings;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.dataobserver.IntentActionObserver;
import com.dalrira.powermaster.dataobserver.RegisterCenter;
import com.dalrira.powermaster.utils.Utils;
import com.dalrira.powermaster.widgets.NotificationMgr;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The service's actions as the system and the app send them: which ones start the charging lock
 * screen with which showStatus, what blocks it, and what reaches the IntentActionObserver.
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessManagerServiceTest {
    private PowerMasterApplication app;
    private ServiceController<BusinessManagerService> controller;
    /**
     * Callback names from both recorders, in call order.
     */
    private final List<String> observed = new ArrayList<>();

    @Before
    public void setUp() {
        // the novice and overdue checks ask the time servers: the local replacement answers
        LocalServer.start();
        app = (PowerMasterApplication) RuntimeEnvironment.getApplication();
        setCharging(true);
        setLocked(true);
        controller = Robolectric.buildService(BusinessManagerService.class).create();
        // Drops activities started while the service was created, so keyguardStatus sees only what
        // each test's sends start.
        while (shadowOf(app).getNextStartedActivity() != null) { }
    }

    @After
    public void tearDown() throws Exception {
        // the unlock time lives in a static field, and Robolectric's clock starts over each test
        Field present = Utils.class.getDeclaredField("sLastPresentTime");
        present.setAccessible(true);
        present.setLong(null, -1);
        // The power-connected state and the observers are static and would carry into the next
        // test.
        Utils.setPowerConnectedState(false);
        RegisterCenter.setIntentActionObserver(null);
        RegisterCenter.setAdvDataObserver(null);
        controller.destroy();
    }

    /**
     * Sticky battery broadcast at level 50 of 100, with temperature 300 in tenths of a degree
     * (30.0 °C), plugged into AC or not plugged; the service reads it to tell whether it is
     * charging.
     */
    private void setCharging(boolean charging) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 300)
                .putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0));
    }

    /**
     * Sets Robolectric's keyguard lock flag; the tests below show that power connected starts no
     * lock screen while it is clear.
     */
    private void setLocked(boolean locked) {
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(locked);
    }

    /** Delivers the intent as onStartCommand does and runs the service's handler thread. */
    private void send(Intent intent) throws Exception {
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(((Handler) field("mMessageHandler")).getLooper()).idle();
    }

    /**
     * Reads a private field of the current service by reflection; controller.get() is the service
     * instance.
     */
    private Object field(String name) throws Exception {
        Field field = BusinessManagerService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(controller.get());
    }

    private void send(String action) throws Exception {
        send(new Intent(action));
    }

    /** showStatus of the lock screen started since the last call, or null when none. */
    private Integer keyguardStatus() {
        // Each call removes one started activity, so a second call right after returns the next
        // one or null.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) {
            return null;
        }
        assertEquals(KeyguardActivity.class.getName(), started.getComponent().getClassName());
        // The lock screen is started from a service, so it needs FLAG_ACTIVITY_NEW_TASK; the
        // default of -100 makes a missing showStatus show up as a wrong value rather than as 0.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return started.getIntExtra("showStatus", -100);
    }

    @Test
    public void eachTriggerStartsTheLockScreenWithItsStatus() throws Exception {
        // Status per trigger: power connected 2, boot completed 4, setting turned on 5, keyguard
        // covered 2, and upgrade success -1 together with the stored upgrade state.
        send(Intent.ACTION_POWER_CONNECTED);
        assertEquals(Integer.valueOf(2), keyguardStatus());
        send(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(Integer.valueOf(4), keyguardStatus());
        send(new Intent(BusinessManagerService.SETTING_CHANGED_ACTION).putExtra("setting_extra", true));
        assertEquals(Integer.valueOf(5), keyguardStatus());
        send(BusinessManagerService.KEYGUARD_COVERED_ACTION);
        assertEquals(Integer.valueOf(2), keyguardStatus());
        send(BusinessManagerService.UPGRADE_SUCCESS_ACTION);
        assertEquals(Integer.valueOf(-1), keyguardStatus());
        assertTrue(ConfigSettings.getInstance(app).getUpgradeState());

        // the skin change only restarts a showing lock screen (one with an observer)
        send(BusinessManagerService.ACTION_SKIN_CHANGED);
        assertNull(keyguardStatus());
        // Once an observer is set, the same action restarts the lock screen with status 6.
        RegisterCenter.setIntentActionObserver(recorder());
        send(BusinessManagerService.ACTION_SKIN_CHANGED);
        assertEquals(Integer.valueOf(6), keyguardStatus());

        // screen off while charging shows it at once; unlocked, it waits for the next screen on
        send(Intent.ACTION_SCREEN_OFF);
        assertEquals(Integer.valueOf(3), keyguardStatus());
        setLocked(false);
        // Screen off while unlocked starts nothing; the next screen on, locked again, starts it
        // with status 2, and a second screen on starts nothing more.
        send(Intent.ACTION_SCREEN_OFF);
        assertNull(keyguardStatus());
        setLocked(true);
        send(Intent.ACTION_SCREEN_ON);
        assertEquals(Integer.valueOf(2), keyguardStatus());
        send(Intent.ACTION_SCREEN_ON);
        assertNull(keyguardStatus());
    }

    @Test
    public void powerConnectedIsBlockedAsTheCodeSays() throws Exception {
        // Each block sets one condition, checks that POWER_CONNECTED starts no lock screen, then
        // clears it: an install in progress, an unlocked keyguard, a ringing call, an alarm
        // activity on top, and the lock screen switch off.
        LocalSettings.getInstance(app).setInstallState("installing");
        send(Intent.ACTION_POWER_CONNECTED);
        assertNull(keyguardStatus());
        LocalSettings.getInstance(app).setInstallState("idle");

        setLocked(false);
        send(Intent.ACTION_POWER_CONNECTED);
        assertNull(keyguardStatus());
        setLocked(true);

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        send(Intent.ACTION_POWER_CONNECTED);
        assertNull(keyguardStatus());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_IDLE);

        // The running task list holds one task whose top activity is the deskclock AlarmActivity;
        // setting the tasks back to empty afterwards removes it.
        ActivityManager.RunningTaskInfo alarm = new ActivityManager.RunningTaskInfo();
        alarm.topActivity = new ComponentName("com.android.deskclock", "com.android.deskclock.alarms.AlarmActivity");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(alarm));
        send(Intent.ACTION_POWER_CONNECTED);
        assertNull(keyguardStatus());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());

        LocalSettings.getInstance(app).setChargeKeyguardSwitch(false);
        send(Intent.ACTION_POWER_CONNECTED);
        assertNull(keyguardStatus());
        LocalSettings.getInstance(app).setChargeKeyguardSwitch(true);

        // With every condition cleared, the lock screen starts with status 2 and the
        // power-connected flag is set.
        send(Intent.ACTION_POWER_CONNECTED);
        assertEquals(Integer.valueOf(2), keyguardStatus());
        assertTrue(Utils.isPowerConnected());
    }

    @Test
    public void upgradeSuccessWhileNotChargingOpensTheSettingsScreen() throws Exception {
        // When not charging, upgrade success opens SettingActivity instead of the lock screen,
        // also as a new task.
        setCharging(false);
        send(BusinessManagerService.UPGRADE_SUCCESS_ACTION);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void systemActionsReachTheObserver() throws Exception {
        RegisterCenter.setIntentActionObserver(recorder());
        // Expected order: connect, screenOff, screenOn, present; the CTS_ING action and the
        // setting turned off each give close; disconnect comes last and also clears the
        // power-connected flag.
        send(Intent.ACTION_POWER_CONNECTED);
        send(Intent.ACTION_SCREEN_OFF);
        send(Intent.ACTION_SCREEN_ON);
        send(Intent.ACTION_USER_PRESENT);
        send("qiku.intent.action.CTS_ING");
        send(new Intent(BusinessManagerService.SETTING_CHANGED_ACTION).putExtra("setting_extra", false));
        send(Intent.ACTION_POWER_DISCONNECTED);
        assertEquals("[connect, screenOff, screenOn, present, close, close, disconnect]", observed.toString());
        assertTrue(!Utils.isPowerConnected());
        // just after the unlock, a late lock screen start is not shown
        assertTrue(!Utils.isShowKeyGuardTime());
    }

    @Test
    public void aFreshAdFromTheCacheGoesToTheObserver() throws Exception {
        // A cached BackupData whose ad expires a minute from now; on power connected the service
        // hands it to the observer as loaded 1.
        BackupData cached = new BackupData(2014);
        cached.setAd(1, System.currentTimeMillis() + 60000);
        app.setAdViewData(cached);
        RegisterCenter.setAdvDataObserver(adRecorder());
        send(Intent.ACTION_POWER_CONNECTED);
        assertEquals("[loaded 1]", observed.toString());
    }

    @Test
    public void theNoviceCheckHoldsNewAdsBack() throws Exception {
        RegisterCenter.setAdvDataObserver(adRecorder());
        // Counts the e_2 events before the send so that only the events after it are checked.
        int before = e_2.events().size();
        send(Intent.ACTION_POWER_CONNECTED);
        // The main looper is idled as well, so work posted to it during the request has run.
        shadowOf(app.getMainLooper()).idle();
        // The request is made but ends with result 4, and no ad reaches the observer.
        assertTrue(e_2.events().subList(before, e_2.events().size()).contains("requestAD{result=4}"));
        assertTrue(observed.isEmpty());

        // without a network nothing is asked for at all
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        before = e_2.events().size();
        send(BusinessManagerService.KEYGUARD_COVERED_ACTION);
        // Exactly one event, result 3, follows the covered action.
        assertEquals("[requestAD{result=3}]", e_2.events().subList(before, e_2.events().size()).toString());
    }

    @Test
    public void aServiceCreatedAgainInTheSameProcessSetsItselfUpAgain() throws Exception {
        // Not charging and with the temperature switch on, APP_START sets the service up, and the
        // service is then destroyed.
        setCharging(false);
        LocalSettings.getInstance(app).setTemperatureNotificationSwitch(true);
        send("com.dalrira.powermaster.action.APP_START");
        controller.destroy();

        // no APP_START comes again: the new service sets up its switches, monitor and camera itself
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling every notification first means the temperature notification found afterwards
        // was posted by the new service.
        nm.cancelAll();
        // Only create runs, with no start command; idling its looper must still post the
        // temperature notification and set mCameraCallback.
        controller = Robolectric.buildService(BusinessManagerService.class).create();
        shadowOf(((Handler) field("mMessageHandler")).getLooper()).idle();
        assertNotNull(shadowOf(nm).getNotification(NotificationMgr.TEMPERATURE_NOTIFICATION_ID));
        assertNotNull(field("mCameraCallback"));
    }

    /** What the delegate does once a request is allowed: the Hola ad reaches the observer. */
    @Test
    public void theDelegateHandsTheLoadedAdToTheObserver() {
        RegisterCenter.setAdvDataObserver(adRecorder());
        AdvBusinessDelegate delegate = new AdvBusinessDelegate(app, 1);
        delegate.initDelegate();
        // Ad id 7 is loaded and id 0 fails, which gives loaded 7 then failed; afterwards the
        // application's ad view data has view type 2014.
        delegate.doAdvRequest(new RequestInfo("7", 1));
        delegate.doAdvRequest(new RequestInfo("0", 1));
        // The results are delivered through the main looper, so it is idled before the check.
        shadowOf(app.getMainLooper()).idle();
        assertEquals("[loaded 7, failed]", observed.toString());
        assertEquals(2014, app.getAdViewData().getViewType());
    }

    /**
     * Records each ad callback as loaded with the ad id, or as failed.
     */
    private AdvDataObserver adRecorder() {
        return new AdvDataObserver() {
            public void onAdDataLoaded(BackupData data) { observed.add("loaded " + data.getAdId()); }
            public void onAdFailLoaded(BackupData data) { observed.add("failed"); }
        };
    }

    /**
     * Records each IntentActionObserver callback by a short name, in call order.
     */
    private IntentActionObserver recorder() {
        return new IntentActionObserver() {
            public void onUserCloseKeyguard() { observed.add("close"); }
            public void onPowerConnect() { observed.add("connect"); }
            public void onPowerDisconnect() { observed.add("disconnect"); }
            public void onScreenOff() { observed.add("screenOff"); }
            public void onScreenOn() { observed.add("screenOn"); }
            public void onUserPresent() { observed.add("present"); }
        };
    }
}
