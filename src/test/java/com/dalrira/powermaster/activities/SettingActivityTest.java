/*
 * Launches SettingActivity through Robolectric in the ways it is started: by the launcher intent,
 * by a tap on the overheat notification, by a charge action, and by a new intent that names a tab.
 * setUp sends a sticky battery broadcast for 50 %, 42.0 °C on AC and records how many events
 * already exist, so newEvents returns only the events reported during the test. Tests check the
 * three tabs and the pager, right-to-left mirroring, the consent dialog, what the service is told
 * through started-service intents, and each tab's contents and animation. Native graphics mode
 * lets the first test render the window into a PNG.
 */
package com.dalrira.powermaster.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.beans.ConfigSettings;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.chargetime.ChargeTimeHelper;
import com.dalrira.powermaster.services.BusinessManagerService;
import com.dalrira.powermaster.widgets.NotificationMgr;
import com.dalrira.powermaster.widgets.TabPageIndicator;
import com.qihoo.sdk.report.e_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The settings screen, started as the launcher, the notification and the service start it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingActivityTest {
    private PowerMasterApplication app;
    private ActivityController<SettingActivity> controller;
    /**
     * Size of the event list before the test, used as the start of newEvents.
     */
    private int eventsBefore;

    @Before
    public void setUp() {
        app = (PowerMasterApplication) RuntimeEnvironment.getApplication();
        // 50 %, 42.0 °C, on AC.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 420)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        // Taken after the sticky broadcast, so only events caused by the test itself count as new.
        eventsBefore = e_2.events().size();
    }

    @After
    public void tearDown() {
        // Skips activities the test already destroyed.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private SettingActivity launch(Intent intent) {
        // setup() brings the activity to resumed and visible. Idling then runs the work it posted.
        controller = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private List<String> newEvents() {
        // Called afresh at each check, because a subList taken earlier must not be used after more
        // events are added to the backing list.
        List<String> all = e_2.events();
        return all.subList(eventsBefore, all.size());
    }

    private Intent startedService(String action) {
        Intent intent;
        // Drains the started-service queue until it finds an intent with the action, or returns
        // null once the queue is empty. Intents skipped on the way are consumed, so the next
        // lookup sees only later starts.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void launcherShowsTheTabsTheGiftBoxOnceTheSdkIsReadyAndAsksForUsageAccessOnce() throws Exception {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Denies usage access so the activity prompts for it by starting the usage-access settings
        // screen.
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // A stored upgrade flag makes the activity show its notice and clear the flag.
        ConfigSettings.getInstance(app).setUpgradeState(true);

        SettingActivity activity = launch(launcherIntent());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(SettingActivity.TAB_INDEX_MAIN, pager.getCurrentItem());
        LinearLayout tabs = (LinearLayout) ((TabPageIndicator) activity.findViewById(R.id.indicator)).getChildAt(0);
        // The indicator's first child holds one view per tab, three in all.
        assertEquals(3, tabs.getChildCount());
        assertEquals(activity.getString(R.string.tab_title_main), ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals(activity.getString(R.string.tab_title_heat_tracing), ((TextView) tabs.getChildAt(2)).getText().toString());
        assertTrue(newEvents().contains("MainUIShow"));
        assertTrue(newEvents().contains("PowerSaveTabShow"));

        // The gift box waits for the SDK.
        View giftBox = activity.findViewById(R.id.link_appwall);
        assertEquals(View.GONE, giftBox.getVisibility());
        // Reports the SDK as ready. The gift box becomes visible once the looper has run.
        app.sdkInitDone();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, giftBox.getVisibility());

        // The upgrade notice shows once.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(ConfigSettings.getInstance(app).getUpgradeState());

        // The first start opened usage-access settings. After a full pause, stop, restart and
        // resume cycle, no second prompt is started.
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, prompt.getAction());
        controller.pause().stop().restart().start().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        View decor = activity.getWindow().getDecorView();
        // Draws the decor view at its laid-out size and writes it to target/settings.png. This
        // needs the native graphics mode set on the class and an existing target directory.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", "settings.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    @Config(qualifiers = "ar")
    public void rightToLeftMirrorsThePagerAndTurnsEachPageBack() {
        SettingActivity activity = launch(launcherIntent());

        // Under the "ar" locale the pager is rotated 180° about Y, and every page from
        // TAB_INDEX_MAIN to TAB_INDEX_HEAT_TRACING is rotated back by the same amount.
        assertEquals(180f, activity.findViewById(R.id.pager).getRotationY(), 0f);
        for (int tab = SettingActivity.TAB_INDEX_MAIN; tab <= SettingActivity.TAB_INDEX_HEAT_TRACING; tab++) {
            assertEquals(180f, activity.getCurrentPagerFragment(tab).getView().getRotationY(), 0f);
        }
    }

    @Test
    public void asksForConsentWhileNotGrantedAndSendsNoStatsTillThen() {
        // With REMOTE_FORCE_SHOW the consent dialog shows and no events are recorded while it is
        // open. Granting must close it.
        LocalSettings.getInstance(app).setPermissionGrantedState(Constants.REMOTE_FORCE_SHOW);

        launch(launcherIntent());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(newEvents().isEmpty());
        app.permissionGranted(Constants.USER_GRANTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theOverheatAlertTapCancelsItReportsItAndWakesTheServiceWhileCharging() {
        // Posts the overheat notification. The saved Intent behind its tap is launched as the
        // notification would launch it.
        NotificationMgr.showNotification(app, false, true, 50);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification alert = shadowOf(nm).getNotification(NotificationMgr.OVERHEAT_NOTIFICATION_ID);
        Intent tap = shadowOf(alert.contentIntent).getSavedIntent();

        launch(tap);

        // The tap must cancel the notification, store a click time, report the click, and start
        // the service with MANUAL_START_APP_ACTION, since the device is charging from setUp.
        assertNull(shadowOf(nm).getNotification(NotificationMgr.OVERHEAT_NOTIFICATION_ID));
        assertTrue(LocalSettings.getInstance(app).getLastClickNotificationTime() > 0);
        assertTrue(newEvents().contains("OverheatNotificationClick"));
        assertNotNull(startedService(BusinessManagerService.MANUAL_START_APP_ACTION));
    }

    @Test
    public void theChargeActionAndTabIndexPickTheTabAndTheResidentTapIsReported() {
        SettingActivity activity = launch(new Intent("com.dalrira.powermaster.action.LAUNCH_CHARGE_SETTING"));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(SettingActivity.TAB_INDEX_CHARGE, pager.getCurrentItem());
        assertTrue(newEvents().contains("PowerChargeTabShow"));

        // A new intent that names the heat tab with EXTRA_CLEAR_NOTIFICATION false is reported as
        // TemperatureNotificationClick with openWay=2, not as an overheat click.
        controller.newIntent(new Intent().putExtra(Constants.EXTRA_TAB_INDEX, SettingActivity.TAB_INDEX_HEAT_TRACING)
                .putExtra(Constants.EXTRA_CLEAR_NOTIFICATION, false));

        assertEquals(SettingActivity.TAB_INDEX_HEAT_TRACING, pager.getCurrentItem());
        assertTrue(newEvents().contains("TemperatureNotificationClick{openWay=2}"));
        assertFalse(newEvents().contains("OverheatNotificationClick"));
    }

    @Test
    public void aJumpOverATabLeavesOnlyTheNewTabHighlighted() {
        SettingActivity activity = launch(launcherIntent());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        LinearLayout tabs = (LinearLayout) ((TabPageIndicator) activity.findViewById(R.id.indicator)).getChildAt(0);
        // Jumps straight from the main tab to the heat tab without smooth scrolling, skipping the
        // charge tab.
        pager.setCurrentItem(SettingActivity.TAB_INDEX_HEAT_TRACING, false);
        assertTrue(tabs.getChildAt(SettingActivity.TAB_INDEX_HEAT_TRACING).isSelected());

        pager.setCurrentItem(SettingActivity.TAB_INDEX_MAIN, false);
        TextView heat = (TextView) tabs.getChildAt(SettingActivity.TAB_INDEX_HEAT_TRACING);
        assertFalse(heat.isSelected());
        // The tab that was left must also return to the normal text color, not just lose its
        // selected state.
        assertEquals(activity.getResources().getColor(R.color.topbar_normal_text_color), heat.getCurrentTextColor());
        assertTrue(tabs.getChildAt(SettingActivity.TAB_INDEX_MAIN).isSelected());
    }

    @Test
    public void theMainTabShowsTheBatteryAndTellsTheServiceOfEachSettingChange() {
        SettingActivity activity = launch(launcherIntent());
        MainFragment main = (MainFragment) activity.getCurrentPagerFragment(SettingActivity.TAB_INDEX_MAIN);
        View view = main.getView();
        assertEquals("50%", ((TextView) view.findViewById(R.id.battery_level)).getText().toString());
        assertTrue(((RadioButton) view.findViewById(R.id.skin_city_night)).isChecked());
        // Clears earlier starts so startedService finds only those caused by the changes below.
        shadowOf(app).clearStartedServices();

        ((Switch) view.findViewById(R.id.keyguard_switch)).setChecked(false);
        Intent setting = startedService(BusinessManagerService.SETTING_CHANGED_ACTION);
        // Each getBooleanExtra default is the opposite of the expected value, so a missing extra
        // fails the check.
        assertFalse(setting.getBooleanExtra(BusinessManagerService.SETTING_EXTRA, true));
        assertFalse(LocalSettings.getInstance(app).getChargeKeyguardSwitch());
        ((Switch) view.findViewById(R.id.keyguard_switch)).setChecked(true);
        setting = startedService(BusinessManagerService.SETTING_CHANGED_ACTION);
        assertTrue(setting.getBooleanExtra(BusinessManagerService.SETTING_EXTRA, false));

        ((RadioButton) view.findViewById(R.id.skin_simple)).setChecked(true);
        assertNotNull(startedService(BusinessManagerService.ACTION_SKIN_CHANGED));
        // Choosing the simple skin must notify the service and store SIMPLE_SKIN.
        assertEquals(Constants.SIMPLE_SKIN, LocalSettings.getInstance(app).getLockScreenSkin());

        ((Switch) view.findViewById(R.id.temperature_notification_switch)).setChecked(true);
        Intent switches = startedService(BusinessManagerService.ACTION_NOTIFICATION_SWITCH_CHANGED);
        // Turning on the temperature notification sends both the temperature and the overheat
        // switch as true.
        assertTrue(switches.getBooleanExtra(Constants.TEMP_SWITCH, false));
        assertTrue(switches.getBooleanExtra(Constants.OVERHEAT_SWITCH, false));
        assertTrue(LocalSettings.getInstance(app).getTemperatureNotificationSwitch());
    }

    @Test
    public void theChargeAndTemperatureTabsShowTheBatteryAndAnimateWhenSelected() {
        SettingActivity activity = launch(launcherIntent());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

        View charge = activity.getCurrentPagerFragment(SettingActivity.TAB_INDEX_CHARGE).getView();
        assertEquals(activity.getString(R.string.battery_level, 50),
                ((TextView) charge.findViewById(R.id.charge_level)).getText().toString());
        // The expected time uses the same helper for level 50 and converts ms to minutes, then
        // splits them into hours and minutes. For example, 150 minutes shows as 2 h 30.
        long minutes = ChargeTimeHelper.getInstance(app).calculateChargeLeftTime(50) / 60000;
        assertEquals(activity.getString(R.string.charge_left_time, (int) (minutes / 60), (int) (minutes % 60)),
                ((TextView) charge.findViewById(R.id.charge_time)).getText().toString());

        View heat = activity.getCurrentPagerFragment(SettingActivity.TAB_INDEX_HEAT_TRACING).getView();
        // 42.0 °C from setUp must give the "high" description.
        assertEquals(activity.getString(R.string.temperature_high),
                ((TextView) heat.findViewById(R.id.temperature_desc)).getText().toString());
        pager.setCurrentItem(SettingActivity.TAB_INDEX_HEAT_TRACING);
        shadowOf(Looper.getMainLooper()).idle();
        // The "42" comes from EXTRA_TEMPERATURE 420, which Android reports in tenths of a degree.
        assertEquals("42", ((TextView) heat.findViewById(R.id.temperature_value)).getText().toString());
        assertTrue(newEvents().contains("TemperatureCoolingTabShow"));

        View cooling = heat.findViewById(R.id.cooling_button);
        cooling.performClick();
        View snow = heat.findViewById(R.id.snow_view);
        // While cooling runs, the snow view shows and the button is disabled. Both are reset when
        // the animation ends.
        assertEquals(View.VISIBLE, snow.getVisibility());
        assertFalse(cooling.isEnabled());
        // Idling runs the animation's frames to its end.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, snow.getVisibility());
        assertTrue(cooling.isEnabled());
        assertTrue(newEvents().contains(Constants.ONE_KEY_COOLING_CLICK));
    }
}
