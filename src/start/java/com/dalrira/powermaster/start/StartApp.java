/*
 * Drives the app under Robolectric as the Android system would, printing each step with a [start]
 * prefix. It starts the local server, runs the service starts queued by the application's
 * creation, and opens and screenshots the launcher activity. It then fakes a device that is set
 * up, locked and charging on AC, and sends ACTION_POWER_CONNECTED. Next it runs the resulting
 * service starts and opens the KeyguardActivity the app started, failing if there is none.
 * settle() follows each step so queued work has run before the next step begins.
 */
package com.dalrira.powermaster.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.PixelCopy;
import android.view.View;

import com.dalrira.powermaster.activities.KeyguardActivity;
import com.dalrira.powermaster.activities.SettingActivity;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The README's start (mvn -Pstart test), not a test: the app in its host, Robolectric, with the
 * local replacement server running. It plays the system's part: it creates the application,
 * runs the services it starts, opens the launcher SettingActivity, then sends
 * ACTION_POWER_CONNECTED to a locked, charging device and opens the lock screen the service asks
 * for. Each screen it opened is saved under target/start/, and it prints what it did.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartApp {
    /**
     * Keyed by service class name. A service is created on its first start and reused for later
     * starts, as a running service would be.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Application app;

    @Test
    public void start() throws Exception {
        LocalServer.start();
        app = RuntimeEnvironment.getApplication();
        say("application " + app.getClass().getName() + " created");
        // Service starts requested while the application was created sit queued in Robolectric and
        // run only here.
        runStartedServices();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        String launcherClass = app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
        say("launcher activity " + launcherClass);
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class,
                launcher.setClassName(app, launcherClass)).setup();
        settle();
        runStartedServices();
        screenshot(settings.get(), "settings.png");
        // Paused and stopped so the settings screen is in the background before the device is
        // locked.
        settings.pause().stop();

        // the device: set up, locked, and now plugged in
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // Sticky, so later registrations for battery changes receive this state: level 42 of 100,
        // 315 tenths of a degree (31.5 °C), charging on AC.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        say("system sends " + Intent.ACTION_POWER_CONNECTED);
        // Sent after the sticky battery state, so receivers see a charging device when they react.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        settle();
        runStartedServices();

        Intent started;
        ActivityController<KeyguardActivity> keyguard = null;
        // Drains every activity start the app asked for. Only KeyguardActivity starts are built
        // and the rest are printed; if several come, the last one is kept.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent() != null
                    && KeyguardActivity.class.getName().equals(started.getComponent().getClassName())) {
                say("service starts the lock screen, showStatus " + started.getIntExtra("showStatus", -1));
                keyguard = Robolectric.buildActivity(KeyguardActivity.class, started).setup();
            } else {
                say("activity asked for: " + started);
            }
        }
        if (keyguard == null) {
            throw new AssertionError("the lock screen was not started");
        }
        settle();
        screenshot(keyguard.get(), "keyguard.png");
        runStartedServices();
        say("stats events: " + com.qihoo.sdk.report.e_2.events());
    }

    /** Runs every service start the app asked for, as the system would. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            say("service " + name.substring(name.lastIndexOf('.') + 1) + " <- " + intent.getAction());
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
                services.put(name, controller);
            }
            // The intent reaches the service as the system would deliver it. The start id passed
            // is the number of known services.
            controller.withIntent(intent).startCommand(0, services.size());
            settle();
        }
    }

    /** Lets the main thread and the services' own threads finish what they were given. */
    private void settle() throws Exception {
        // Ten rounds of idling with 100 ms pauses give work posted from other threads time to
        // arrive and run.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ServiceController<? extends Service> controller : services.values()) {
                // Finds fields of exactly type Handler declared on each service class, and idles
                // their loopers when they are not the main one, so work on a service's own thread
                // also runs.
                for (java.lang.reflect.Field field : controller.get().getClass().getDeclaredFields()) {
                    if (field.getType() == Handler.class) {
                        field.setAccessible(true);
                        Handler handler = (Handler) field.get(controller.get());
                        if (handler != null && handler.getLooper() != Looper.getMainLooper()) {
                            shadowOf(handler.getLooper()).idle();
                        }
                    }
                }
            }
            Thread.sleep(100);
        }
    }

    private void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // With native graphics PixelCopy fills the bitmap; idling the main looper lets the request
        // complete before the PNG is written.
        PixelCopy.request(activity.getWindow(), bitmap, result -> { }, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        File dir = new File("target", "start");
        // target/start is created relative to the working directory if it does not exist.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("screenshot of " + activity.getClass().getSimpleName() + ": " + file.getPath());
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
