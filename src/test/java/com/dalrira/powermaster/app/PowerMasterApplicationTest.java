/*
 * Robolectric tests of PowerMasterApplication's start-up and consent state. Each test uses the
 * Robolectric application, whose onCreate has already run, so the first started service it finds
 * comes from that start. tearDown resets the disabled flag, the system property overrides and the
 * config centre client, because each of these outlives a single test. The consent tests switch
 * system properties on and off and watch isPermissionGranted change. The last test drives
 * BusinessManagerService by hand: it idles the service's handler looper and the main looper in
 * turn, so the request broadcast and its answer travel between the application and the service.
 */
package com.dalrira.powermaster.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.dalrira.news.configcenter.ConfigManager;
import com.dalrira.powermaster.config.PermissionConfigHelper;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.receivers.StaticReceiver;
import com.dalrira.powermaster.services.BusinessManagerService;
import com.dalrira.powermaster.utils.Utils;
import com.qihoo.sdk.report.e_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import android.os.Handler;

import java.lang.reflect.Field;

/**
 * The app's start (service start, superseded-package kill switch, provisioning) and its consent
 * state, including the answer of the config centre app.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerMasterApplicationTest {
    /**
     * The application Robolectric created for the test; its onCreate has run before setUp, so its
     * start-up intents are already queued.
     */
    private PowerMasterApplication app;

    @Before
    public void setUp() {
        app = (PowerMasterApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The disabled flag in Utils is static: once the superseded-package test sets it, it would
        // carry into later tests in the same process.
        Utils.setDisabled(false);
        // Overrides of the ro.powermaster properties would otherwise leak into the next test.
        ShadowSystemProperties.reset();
        // the config centre client outlives the test: a late answer must not reach this application
        ConfigManager.destroy();
    }

    /**
     * Empties the queue of started-service intents so that a later check sees only what the step
     * under test started; the loop body is empty because each getNextStartedService call removes
     * one intent.
     */
    private void clearStartedServices() {
        while (shadowOf(app).getNextStartedService() != null) {
        }
    }

    /**
     * Registers a bare PackageInfo with the shadow package manager so the code under test finds
     * the package installed; no APK or components come with it.
     */
    private void installPackage(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void startStartsTheServiceUnlessTheSupersededPackageIsInstalled() {
        // The intent queued by the application's own onCreate: BusinessManagerService with the
        // APP_START action.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BusinessManagerService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.dalrira.powermaster.action.APP_START", started.getAction());

        // Once the superseded package is present, onCreate must start no service, set the disabled
        // flag and mark the app's own package disabled; a POWER_CONNECTED through StaticReceiver
        // afterwards must start nothing either.
        installPackage("com.dalrira.advertisement");
        app.onCreate();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(Utils.isDisabled());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getApplicationEnabledSetting(app.getPackageName()));
        new StaticReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void staticReceiverWaitsForTheProvisionedDevice() {
        // Drops the start-up APP_START intent so the null check below sees only what the receiver
        // did.
        clearStartedServices();
        // With DEVICE_PROVISIONED at 0 the receiver must not forward the broadcast.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);
        new StaticReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
        assertNull(shadowOf(app).getNextStartedService());

        // Once provisioned, the same broadcast reaches BusinessManagerService with its action
        // unchanged.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        new StaticReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
        Intent forwarded = shadowOf(app).getNextStartedService();
        assertEquals(Intent.ACTION_POWER_CONNECTED, forwarded.getAction());
        assertEquals(BusinessManagerService.class.getName(), forwarded.getComponent().getClassName());
    }

    @Test
    public void permissionStateRules() {
        // Counts onSdkInitDone calls; a one-element array is used because the anonymous class can
        // only capture effectively final locals.
        final int[] sdkSignals = new int[1];
        app.addSdkInitStateObserver(new PowerMasterApplication.SdkInitStateObserver() {
            @Override
            public void onSdkInitDone() {
                sdkSignals[0]++;
            }
        });
        // Without the cta property consent counts as granted; setting ro.powermaster.cta to true
        // turns it off until permissionGranted(2) records the grant.
        assertTrue(app.isPermissionGranted());
        ShadowSystemProperties.override("ro.powermaster.cta", "true");
        assertFalse(app.isPermissionGranted());
        app.permissionGranted(2);
        assertTrue(app.isPermissionGranted());
        ShadowSystemProperties.reset();

        // Stored state 1 counts as not granted; sdkInitDone then marks the SDK initialised, makes
        // consent granted and notifies the observer exactly once.
        LocalSettings.getInstance(app).setPermissionGrantedState(1);
        assertFalse(app.isPermissionGranted());
        app.sdkInitDone();
        assertTrue(app.isSdkInitDone());
        assertTrue(app.isPermissionGranted());
        assertEquals(1, sdkSignals[0]);
        // The permission_dialog property turns consent off again even after the SDK is
        // initialised.
        ShadowSystemProperties.override("ro.powermaster.permission_dialog", "true");
        assertFalse(app.isPermissionGranted());
    }

    @Test
    public void theConfigCentreAppGrantsByBroadcast() throws Exception {
        // With the config centre app installed and cta on, APP_START must not initialise the SDK
        // at once but ask that app by broadcast.
        installPackage(PermissionConfigHelper.CONFIG_CENTER_PACKAGE);
        ShadowSystemProperties.override("ro.powermaster.cta", "true");
        ServiceController<BusinessManagerService> controller =
                Robolectric.buildService(BusinessManagerService.class).create();
        controller.withIntent(new Intent("com.dalrira.powermaster.action.APP_START")).startCommand(0, 1);
        // The service's handler runs on its own looper, reached through the private
        // mMessageHandler field; idling that looper runs the queued APP_START work.
        Field field = BusinessManagerService.class.getDeclaredField("mMessageHandler");
        field.setAccessible(true);
        ShadowLooper serviceLooper = shadowOf(((Handler) field.get(controller.get())).getLooper());
        serviceLooper.idle();
        assertFalse(app.isSdkInitDone());

        // Keeps the last ACTION_REQUEST broadcast sent, which must target the config centre
        // package and carry this app's package name; if none was sent, question stays null and the
        // check fails.
        Intent question = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (PermissionConfigHelper.ACTION_REQUEST.equals(sent.getAction())) {
                question = sent;
            }
        }
        assertEquals(PermissionConfigHelper.CONFIG_CENTER_PACKAGE, question.getPackage());
        assertEquals(app.getPackageName(), question.getStringExtra("package"));

        // the config centre app answers: granted
        app.sendBroadcast(new Intent(PermissionConfigHelper.ACTION_ANSWER)
                .putExtra("package", app.getPackageName()).putExtra("state", 2));
        // Both loopers are idled, main first, so the answer is received and any service work it
        // leads to has run before the checks.
        shadowOf(app.getMainLooper()).idle();
        serviceLooper.idle();
        assertEquals(2, LocalSettings.getInstance(app).getPermissionGrantedState());
        assertTrue(app.isPermissionGranted());
        assertTrue(app.isSdkInitDone());
        // The StartCoreService event must be among the e_2 events once the grant is handled.
        assertTrue(e_2.events().contains("StartCoreService"));
        // the periodic ad cache is armed
        assertTrue(((Handler) field.get(controller.get())).hasMessages(1001));
        controller.destroy();
    }
}
