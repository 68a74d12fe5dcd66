/*
 * Robolectric tests of config sync and the upgrade flow, some of them running against the local
 * server on real threads. setUp destroys the process-wide config centre client so each test builds
 * its own for this application. waitFor polls a condition for up to 30 seconds and idles the main
 * looper between tries, because sync and the download start run off the test thread. The tests
 * follow the flow in order: config sync, then doUpgrade queuing DOWNLOAD_APK; UpgradeService
 * rejecting a finished download; UpdateDataService recording a download that is installed on
 * unplug; and UpgradeReceiver reporting success once the package is replaced.
 */
package com.dalrira.powermaster.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;

import com.dalrira.news.configcenter.ConfigManager;
import com.dalrira.powermaster.DiversityTool;
import com.dalrira.powermaster.beans.ConfigSettings;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.config.AppConfigCenter;
import com.dalrira.powermaster.receivers.UpgradeReceiver;
import com.dalrira.powermaster.services.BusinessManagerService;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/**
 * Config sync and upgrade: the config centre (local replacement) fills the settings, a newer
 * version is downloaded, checked and handed over, installed silently on unplug, and the
 * replaced package reports its success.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the config centre client is a process-wide singleton: a fresh one for this application
        ConfigManager.destroy();
    }

    /**
     * 30_000_000_000 ns is 30 s; each pass fails the test if time is up, otherwise idles the main
     * looper so posted callbacks run, then sleeps 50 ms.
     */
    private void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 30_000_000_000L;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            shadowOf(app.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void configCentreFillsTheSettingsAndANewerVersionIsDownloaded() throws Exception {
        LocalServer.start();
        AppConfigCenter.init(app);
        // Sync counts as done once the last sync time is set; the stage-1 rate of 50000 and a
        // remote version above 305 come from the local server's config.
        waitFor("config sync", () -> LocalSettings.getInstance(app).getLastConfigSyncTime() > 0);
        assertEquals(50000L, ConfigSettings.getInstance(app).getChargeStage1Rate());
        assertTrue(UpgradeSettings.getInstance(app).getRemoteVersion() > 305);

        // Empties the started-service queue so the intent read below is the one doUpgrade starts.
        while (shadowOf((android.app.Application) app).getNextStartedService() != null) {
        }
        DiversityTool.doUpgrade(app);
        final Intent[] download = new Intent[1];
        // Stores the started service in the array, because the lambda cannot assign a local
        // variable.
        waitFor("DOWNLOAD_APK", () -> (download[0] = shadowOf((android.app.Application) app).getNextStartedService()) != null);
        assertEquals(UpgradeService.DOWNLOAD_APK, download[0].getAction());
        // The download intent carries the remote version and the APK url from the upgrade
        // settings.
        assertEquals(UpgradeSettings.getInstance(app).getRemoteVersion(), download[0].getIntExtra("remote_version", 0));
        assertEquals(UpgradeSettings.getInstance(app).getApkUrl(), download[0].getStringExtra("apk_url"));
    }

    @Test
    public void aDownloadThatIsNotASignedCopyIsNotHandedOver() throws Exception {
        android.content.pm.PackageInfo provider = new android.content.pm.PackageInfo();
        provider.packageName = "com.android.providers.downloads";
        // Puts the downloads provider package into the package manager before the service starts a
        // download.
        shadowOf(app.getPackageManager()).installPackage(provider);
        ServiceController<UpgradeService> controller = Robolectric.buildService(UpgradeService.class,
                new Intent(UpgradeService.DOWNLOAD_APK).putExtra("apk_url", "http://api.news.example/powermaster/PowerMaster.apk")
                        .putExtra("remote_version", 306)).create().startCommand(0, 1);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // downloadId is the private id UpgradeService got from DownloadManager; the shadow request
        // for that id gives the destination path.
        Field id = UpgradeService.class.getDeclaredField("downloadId");
        id.setAccessible(true);
        long downloadId = (Long) id.get(controller.get());
        DownloadManager.Request request = shadowOf(dm).getRequest(downloadId);
        File apk = new File(shadowOf(request).getDestination().getPath());
        apk.getParentFile().mkdirs();
        // An empty file at that path, then marked successful: the completion check must not hand
        // it over.
        new FileOutputStream(apk).close();
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        while (shadowOf((android.app.Application) app).getNextStartedService() != null) {
        }
        // The completion broadcast for that id; after the main looper runs, no service has been
        // started and the downloaded version stays 0.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
        shadowOf(app.getMainLooper()).idle();
        assertNull(shadowOf((android.app.Application) app).getNextStartedService());
        assertEquals(0, UpgradeSettings.getInstance(app).getDownloadedVersion());
        controller.destroy();

        // silent upgrades off Wi-Fi are skipped (nothing queued), and the service still ends cleanly
        UpgradeSettings.getInstance(app).update(new JSONObject("{\"remote_version\":306,\"upgrade_way\":1}"));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildService(UpgradeService.class, new Intent(UpgradeService.DOWNLOAD_APK)
                .putExtra("apk_url", "http://x/y.apk")).create().startCommand(0, 1).destroy();
        // The skipped download is counted once in the ignore-download counter.
        assertEquals(1, LocalSettings.getInstance(app).getIgnoreDownloadTimes());
    }

    @Test
    public void aSilentUpgradeIsInstalledOnUnplug() throws Exception {
        // Version 306 with upgrade_way 1 and upgrade_source 2; the empty APK file sits in the
        // app's external downloads dir, named after the package.
        UpgradeSettings.getInstance(app).update(new JSONObject(
                "{\"remote_version\":306,\"upgrade_way\":1,\"upgrade_source\":2}"));
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), app.getPackageName() + ".apk");
        apk.getParentFile().mkdirs();
        new FileOutputStream(apk).close();
        // UpdateDataService records the version and path of the download, so the downloaded
        // version becomes 306.
        Robolectric.buildService(UpdateDataService.class, new Intent(UpdateDataService.ACTION_WRITE_DOWNLOAD_DATA)
                .putExtra("extra_version", 306).putExtra("extra_apk_path", Uri.fromFile(apk).toString()))
                .create().startCommand(0, 1);
        assertEquals(306, UpgradeSettings.getInstance(app).getDownloadedVersion());

        // The battery shows no plug; POWER_DISCONNECTED then runs on the service's handler,
        // setting the install state to installing and starting an ACTION_VIEW activity for the
        // package-archive MIME type.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        ServiceController<BusinessManagerService> controller = Robolectric.buildService(BusinessManagerService.class,
                new Intent(Intent.ACTION_POWER_DISCONNECTED)).create().startCommand(0, 1);
        Field field = BusinessManagerService.class.getDeclaredField("mMessageHandler");
        field.setAccessible(true);
        shadowOf(((Handler) field.get(controller.get())).getLooper()).idle();
        assertEquals("installing", LocalSettings.getInstance(app).getInstallState());
        Intent installer = shadowOf((android.app.Application) app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        controller.destroy();
    }

    @Test
    public void theReplacedPackageReportsTheUpgrade() throws Exception {
        // Remote version 305 with upgrade_way 0; MY_PACKAGE_REPLACED through UpgradeReceiver must
        // start a service with UPGRADE_SUCCESS_ACTION.
        UpgradeSettings.getInstance(app).update(new JSONObject("{\"remote_version\":305,\"upgrade_way\":0}"));
        while (shadowOf((android.app.Application) app).getNextStartedService() != null) {
        }
        new UpgradeReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(BusinessManagerService.UPGRADE_SUCCESS_ACTION,
                shadowOf((android.app.Application) app).getNextStartedService().getAction());
    }
}
