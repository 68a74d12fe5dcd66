/*
 * Drives KeyguardActivity through Robolectric's ActivityController, with an Intent carrying a
 * "showStatus" extra and a local server started once for the class. setUp marks the upgrade offer
 * as just shown and sends a sticky battery broadcast for 50 % on AC, so each test starts on a
 * charging device; tearDown destroys any activity still alive. The tests cover choosing and
 * swapping the skin, the delayed show report, the once-a-day upgrade dialog, the charge-state
 * text, swipe to unlock, the news feed and card list the skin hosts, and consent. Most checks read
 * the skin fragment in R.id.fragment_container and the observers registered in RegisterCenter.
 */
package com.dalrira.powermaster.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalrira.news.view.NewsListView;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.advsource.BackupData;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.beans.ConfigSettings;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.chargetime.ChargeTimeHelper;
import com.dalrira.powermaster.dataobserver.RegisterCenter;
import com.dalrira.powermaster.utils.ChargeNotificationHelper;
import com.dalrira.powermaster.widgets.CustomNewsContainer;
import com.dalrira.powermaster.widgets.CustomRecyclerView;
import com.dalrira.powermaster.widgets.NotificationMgr;
import com.qihoo.sdk.report.e_2;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

/**
 * The charging lock screen, started as the service starts it: an Intent with "showStatus".
 */
@RunWith(RobolectricTestRunner.class)
public class KeyguardActivityTest {
    private PowerMasterApplication app;
    /**
     * Holds the controller set by start or directly by a test. tearDown reads it, so every test
     * that builds the activity must assign it here.
     */
    private ActivityController<KeyguardActivity> controller;

    @BeforeClass
    public static void startServer() {
        // Started once for the whole class. The news test waits on the config this server
        // provides.
        LocalServer.start();
    }

    @Before
    public void setUp() {
        app = (PowerMasterApplication) RuntimeEnvironment.getApplication();
        // Setting the last upgrade show time to now keeps the upgrade offer from being due. The
        // upgrade test sets it back to 0.
        LocalSettings.getInstance(app).setShowUpgradeTime(System.currentTimeMillis());
        // Because the broadcast is sticky, a receiver registered later still gets it. Level 50 of
        // scale 100 is the "50%" checked later.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
    }

    @After
    public void tearDown() {
        // Skips activities the test already destroyed itself, as several tests do.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private Intent intent(int showStatus) {
        return new Intent(app, KeyguardActivity.class).putExtra("showStatus", showStatus);
    }

    private KeyguardActivity start(int skin) {
        // The skin is stored before the activity is built so it is in place at create. setup()
        // runs the activity up to resumed and visible, and showStatus is always 2 here.
        LocalSettings.getInstance(app).setLockScreenSkin(skin);
        controller = Robolectric.buildActivity(KeyguardActivity.class, intent(2)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static int count(String event) {
        // Counts exact matches of the event string in the recorded events. Callers compare the
        // count before and after an action, not absolute values.
        return Collections.frequency(e_2.events(), event);
    }

    /** Waits for the news config from the local server; the feed then shows its tabs. */
    private static void awaitNews(View news) throws InterruptedException {
        // Polls at most 300 times 50 ms, about 15 seconds, and runs main-looper tasks between
        // sleeps so the reply from the server can be handled. On timeout it returns without
        // failing and leaves the failure to the next assertion.
        for (int i = 0; i < 300 && news.findViewById(R.id.areaLoading).getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private BaseFragment skin(KeyguardActivity activity) {
        // The skin is looked up in the platform fragment manager, not a support one.
        return (BaseFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void showsTheSkinOfTheSettingAndSwapsItOnNewIntent() {
        KeyguardActivity activity = start(0);
        assertTrue(activity.getFragmentManager().findFragmentByTag("city_night") instanceof CityNightSkinFragment);
        // The window must carry FLAG_SHOW_WHEN_LOCKED so it can show over the lock screen.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        // Back is consumed (onKeyDown returns true) and the activity does not finish.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());

        LocalSettings.getInstance(app).setLockScreenSkin(1);
        // The new intent re-reads the stored skin 1 and replaces the fragment. The new fragment
        // must also be the registered intent-action observer.
        controller.newIntent(intent(6));
        assertTrue(skin(activity) instanceof SimpleSkinFragment);
        assertSame(skin(activity), RegisterCenter.getIntentActionObserver());

        // A close-system-dialogs broadcast with reason "homekey" finishes the activity once the
        // looper runs the receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnknownSkinFinishes() {
        // With a stored skin of 2, the activity is expected to be finishing right after setup.
        assertTrue(start(2).isFinishing());
    }

    @Test
    public void reportsTheShowAfterTwoSecondsAndOffersTheUpgradeOnceADay() throws Exception {
        // Resetting the last show time to 0 makes the upgrade offer due for this test.
        LocalSettings.getInstance(app).setShowUpgradeTime(0);
        org.json.JSONObject upgrade = new org.json.JSONObject().put("remote_version", 310).put("upgrade_way", 0);
        com.dalrira.powermaster.upgrade.UpgradeSettings.getInstance(app).update(upgrade);
        int shown = count("ChargeLockScreenShow{showStatus=2}");
        LocalSettings.getInstance(app).setLockScreenSkin(1);
        // Builds without setup() so the show event can be counted before any delayed work runs.
        // The report must arrive only after two seconds of looper time.
        controller = Robolectric.buildActivity(KeyguardActivity.class, intent(2)).create().start().resume();
        assertEquals(shown, count("ChargeLockScreenShow{showStatus=2}"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(shown + 1, count("ChargeLockScreenShow{showStatus=2}"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();

        // After a stop and restart, three seconds of looper time must not create a new dialog. The
        // latest dialog is still the dismissed one, so the offer is made only once.
        controller.pause().stop();
        controller.restart().resume();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertSame(dialog, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void showsTheChargeStateFromBatteryChargeTimeAndService() {
        KeyguardActivity activity = start(0);
        // Runs two seconds of posted work so the skin has shown the battery state before it is
        // read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        View view = skin(activity).getView();
        assertEquals("50%", ((TextView) view.findViewById(R.id.battery_level)).getText().toString());
        TextView state = (TextView) view.findViewById(R.id.charge_state);
        assertTrue(state.getText().toString(), state.getText().toString().startsWith("Charging, Full in"));

        // the charge-time notification tells the same minutes as the lock screen
        ChargeTimeHelper helper = ChargeTimeHelper.getInstance(app);
        ChargeNotificationHelper notification = new ChargeNotificationHelper(app);
        helper.registerChargeTimeLeftListener(notification);
        // The notification listener is removed before fast charge is turned off. The notification
        // read below therefore holds the update from handleChargeLeftTime(51, 30) while fast
        // charge was on.
        helper.setFastCharge(true);
        helper.handleChargeLeftTime(51, 30);
        shadowOf(Looper.getMainLooper()).idle();
        helper.unregisterChargeTimeLeftListener(notification);
        String left = state.getText().toString();
        helper.setFastCharge(false);
        assertTrue(left, left.startsWith("Fast charging, Full in"));
        String text = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(NotificationMgr.CHARGE_NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The notification must start with the lock-screen text after its first ", ", followed by
        // " ·". For "Fast charging, Full in X" it must start with "Full in X ·".
        assertTrue(text, text.startsWith(left.substring(left.indexOf(", ") + 2) + " ·"));

        // Power loss and a user close are delivered through the observer in RegisterCenter, as the
        // service delivers them.
        RegisterCenter.getIntentActionObserver().onPowerDisconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Not charging", state.getText().toString());

        RegisterCenter.getIntentActionObserver().onUserCloseKeyguard();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Sends a down, a 40 px move, a move to the target y and an up, all at one x and 10 ms apart.
     * It then runs a second of looper time so any settle or exit animation can finish.
     */
    private static void dragUp(KeyguardActivity activity, float y, float to) {
        long t = SystemClock.uptimeMillis();
        float x = 100;
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y - 40, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, to, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, to, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void swipingTheTopPanelUpAQuarterOfTheScreenUnlocks() {
        KeyguardActivity activity = start(0);
        int exits = count("KeyguardExit");
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        int[] panel = new int[2];
        skin(activity).getView().findViewById(R.id.battery_info).getLocationOnScreen(panel);
        // Starts 50 px below the top of the battery_info panel so the touch lands on that panel.
        float y = panel[1] + 50;
        // An eighth of the screen height stays below the threshold: the activity stays and the
        // panel springs back to translation 0. A quarter plus 10 px unlocks and reports one
        // KeyguardExit. On an 800 px screen that is 100 px, then 210 px.
        dragUp(activity, y, y - height / 8f);
        assertFalse(activity.isFinishing());
        assertEquals(0f, skin(activity).getView().getTranslationY(), 0f);
        dragUp(activity, y, y - height / 4f - 10);
        assertTrue(activity.isFinishing());
        assertEquals(exits + 1, count("KeyguardExit"));
    }

    @Test
    public void anUpwardDragOverTheCityNightFeedPullsTheNewsUp() {
        KeyguardActivity activity = start(0);
        View top = skin(activity).getView().findViewById(R.id.top_panel);
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // A 150 px drag that starts 20 px above the bottom lands on the feed. It does not unlock;
        // instead it pulls the top panel up by its full height, so the top margin becomes -height.
        dragUp(activity, height - 20, height - 170);
        assertFalse(activity.isFinishing());
        assertEquals(-top.getHeight(), ((android.widget.LinearLayout.LayoutParams) top.getLayoutParams()).topMargin);
    }

    @Test
    public void showsTheCardsTheServiceDeliversAndRemovesTheAds() throws Exception {
        KeyguardActivity activity = start(1);
        BaseFragment fragment = skin(activity);
        // With skin 1, the skin fragment is the registered ad-data observer, so the ad below
        // reaches it.
        assertSame(fragment, RegisterCenter.getAdvDataObserver());
        // the ad the service's request loaded, as AdvBusinessDelegate hands it on
        BackupData ad = new BackupData(2014);
        // The second argument is a time 60 s after now.
        ad.setAd(7, System.currentTimeMillis() + 60000);
        RegisterCenter.getAdvDataObserver().onAdDataLoaded(ad);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        CustomRecyclerView list = (CustomRecyclerView) fragment.getView().findViewById(R.id.card_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        // the card's dark text stands on a plain light background
        assertEquals(android.graphics.Color.WHITE,
                ((android.graphics.drawable.ColorDrawable) list.getChildAt(0).getBackground()).getColor());

        // removeAdv empties the card list adapter directly, without any looper time.
        fragment.removeAdv();
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void hostsTheNewsFeedLoadedOnceAndReleasedWithTheSkin() throws Exception {
        KeyguardActivity activity = start(0);
        NewsListView news = (NewsListView) skin(activity).getView().findViewById(R.id.news_list_view);
        // The feed view's parent must be a CustomNewsContainer.
        assertTrue(news.getParent() instanceof CustomNewsContainer);
        awaitNews(news);
        assertEquals(View.VISIBLE, news.findViewById(R.id.areaContent).getVisibility());
        assertNotNull(news.getNewsProvider().getConfigManager());
        // Destroying the activity releases the feed, so the provider's config manager is null
        // afterwards.
        controller.pause().stop().destroy();
        assertNull(news.getNewsProvider().getConfigManager());
    }

    @Test
    public void asksForConsentUntilGrantedAndTellsOfASuccessfulUpgrade() {
        // Permission state 1 is set before start. Pressing the positive button must then grant
        // permission, store state 3 and close the dialog.
        LocalSettings.getInstance(app).setPermissionGrantedState(1);
        KeyguardActivity activity = start(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isPermissionGranted());
        assertEquals(3, LocalSettings.getInstance(app).getPermissionGrantedState());
        assertFalse(dialog.isShowing());

        // An upgrade success flag is set. The next intent (showStatus -1) must show a dialog and
        // clear the flag.
        ConfigSettings.getInstance(app).setUpgradeState(true);
        controller.newIntent(intent(-1));
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        assertFalse(ConfigSettings.getInstance(app).getUpgradeState());
    }

    @Test
    public void aLockScreenClosedBeforeConsentIsNoLongerAnObserver() throws Exception {
        LocalSettings.getInstance(app).setPermissionGrantedState(1);
        KeyguardActivity activity = start(0);
        controller.pause().stop().destroy();
        // Reads the application's private observer list by reflection. The destroyed activity must
        // no longer be in it.
        java.lang.reflect.Field field = PowerMasterApplication.class.getDeclaredField("mPermissionObserverList");
        field.setAccessible(true);
        assertFalse(((java.util.List<?>) field.get(app)).contains(activity));
    }
}
