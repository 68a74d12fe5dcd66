/*
 * Downloads an APK named in a DOWNLOAD_APK start intent through the system DownloadManager, then
 * records it and may launch its installation. onCreate stops the service when the downloads
 * provider package is disabled. onStartCommand builds a request that saves to the app's external
 * Downloads folder, decides from the UpgradeSettings upgrade way and the Wi-Fi state whether to
 * enqueue now, and keeps the returned download id. The inner receiver, registered alongside each
 * enqueue, reacts only to that id. For a successful file whose package name and signatures match
 * the installed app, it starts UpdateDataService to record it and, when the upgrade way is false,
 * starts installation. The service stops itself after the completion broadcast for its download,
 * or when a request off Wi-Fi is skipped with no download pending.
 */
package com.dalrira.powermaster.upgrade;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.utils.StatsUtil;
import com.dalrira.powermaster.utils.Utils;

import java.util.Arrays;

public class UpgradeService extends Service {
    public static final String DOWNLOAD_APK = "com.dalrira.powermaster.DOWNLOAD_APK";
    public static final String URL_EXTRA = "apk_url";
    private DownloadManager downloadManager;
    private DownloadReceiver downloadReceiver;
    /**
     * Id of the download this service waits for; -1 means nothing has been enqueued. The receiver
     * ignores completion broadcasts for any other id, and onDestroy uses it to tell whether the
     * receiver was registered.
     */
    private long downloadId = -1;
    public static final String VERSION_EXTRA = "remote_version";

    @Override
    public void onCreate() {
        super.onCreate();
        // When the provider is disabled the service stops here and downloadManager stays null, so
        // any start command that still arrives skips enqueueing at the null check.
        if (!isDownloadManagerAvailable(this)) {
            Log.i(Constants.TAG, "Download provider is disabled.");
            stopSelf();
            return;
        }
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        downloadReceiver = new DownloadReceiver();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null so clients cannot bind; all work arrives through start intents.
        return null;
    }

    /**
     * Version carried by the latest start intent, -1 when the extra is absent; it is forwarded to
     * UpdateDataService after a verified download.
     */
    private int remoteVersion = -1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean autoInstall = false;
        if (intent != null && DOWNLOAD_APK.equals(intent.getAction())) {
            Uri uri = Uri.parse(intent.getStringExtra(URL_EXTRA));
            remoteVersion = intent.getIntExtra(VERSION_EXTRA, -1);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setMimeType("application/vnd.android.package-archive");
            request.setTitle("upgrade download");
            try {
                // The file is always named after this package with a .apk suffix. If the
                // app-specific external directory cannot be used, the method returns without
                // enqueueing anything.
                request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS,
                        getPackageName() + ".apk");
            } catch (IllegalStateException e) {
                Log.e(Constants.TAG, e.getMessage());
                return START_NOT_STICKY;
            }
            if (downloadManager != null) {
                // The upgrade way picks the branch: true applies the Wi-Fi gate below, false
                // enqueues immediately. The receiver reads the same flag again to decide whether
                // to start installation.
                autoInstall = UpgradeSettings.getInstance(getApplicationContext()).getUpgradeWay();
                if (autoInstall) {
                    boolean isWifiConnected = Utils.isWifiConnected(getApplicationContext());
                    if (isWifiConnected) {
                        registerReceiver(downloadReceiver, new IntentFilter(
                                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                        downloadId = downloadManager.enqueue(request);
                    } else {
                        // without wifi, the download is skipped a few times before it is forced
                        int ignoreTimes = LocalSettings.getInstance(getApplicationContext()).getIgnoreDownloadTimes();
                        // The counter must exceed 2. Starting from 0, the first three requests off
                        // Wi-Fi are skipped (0→1, 1→2, 2→3), and the fourth downloads and resets
                        // the counter to 0.
                        if (ignoreTimes > 2) {
                            registerReceiver(downloadReceiver, new IntentFilter(
                                    DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                            downloadId = downloadManager.enqueue(request);
                            LocalSettings.getInstance(getApplicationContext()).setIgnoreDownloadTimes(0);
                        } else {
                            LocalSettings.getInstance(getApplicationContext()).setIgnoreDownloadTimes(++ignoreTimes);
                            // Nothing to wait for unless an earlier download is still running.
                            if (downloadId == -1) {
                                stopSelf();
                            }
                        }
                    }
                } else {
                    registerReceiver(downloadReceiver, new IntentFilter(
                            DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    downloadId = downloadManager.enqueue(request);
                }
            }
        }
        // START_NOT_STICKY means the system does not restart the service with a null intent if the
        // process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is registered only together with an enqueued download.
        if (downloadReceiver != null && downloadId != -1) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    /**
     * Handles ACTION_DOWNLOAD_COMPLETE only for the service's current downloadId. After querying
     * that id it stops the service whatever the status was.
     */
    private class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    long completeDownLoadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (completeDownLoadId == downloadId) {
                        boolean autoInstall = UpgradeSettings.getInstance(context).getUpgradeWay();
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(completeDownLoadId);
                        // Queries the single row for this id; its status and local URI columns
                        // decide the outcome. If the row is missing, nothing is recorded, but the
                        // cursor is still closed and the service stops.
                        Cursor c = downloadManager.query(query);
                        if (c.moveToFirst()) {
                            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            int uriIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                            if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                                Intent install = new Intent(Intent.ACTION_VIEW);
                                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                String uriString = c.getString(uriIndex);
                                // The local URI must be non-empty and point to an archive for this
                                // package signed with the same certificates. Otherwise the file is
                                // neither recorded nor installed.
                                if (!TextUtils.isEmpty(uriString) && isSignedUpgradeOfSelf(context, uriString)) {
                                    if (Constants.DBG) {
                                        Log.d(Constants.TAG, "the remote version: " + remoteVersion);
                                    }
                                    // The record is written with the remote version and the file
                                    // URI string in both install modes.
                                    Intent recordUpdate = new Intent("com.dalrira.app.upgrade.WRITE_DOWNLOAD_DATA");
                                    recordUpdate.setPackage(getPackageName());
                                    recordUpdate.setClass(getApplicationContext(), UpdateDataService.class);
                                    recordUpdate.putExtra("extra_version", remoteVersion);
                                    recordUpdate.putExtra("extra_apk_path", uriString);
                                    startService(recordUpdate);
                                    if (Constants.DBG) {
                                        Log.d(Constants.TAG, "after downloaded, try to install");
                                    }
                                    // With the upgrade way false, installation is launched right
                                    // away and UpdateDataService is started again with the
                                    // MONITOR_INSTALL action. With it true, only the record above
                                    // is written.
                                    if (!autoInstall) {
                                        InstallHelper.installPkg(context, Uri.parse(uriString));
                                        Intent monitorUpgrade = new Intent("com.dalrira.app.upgrade.MONITOR_INSTALL");
                                        monitorUpgrade.setClass(getApplicationContext(), UpdateDataService.class);
                                        startService(monitorUpgrade);
                                    }
                                }
                            } else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
                                // Reports 0 when the upgrade way is on and 1 when it is off, the
                                // constant 2, and DownloadManager's COLUMN_REASON code for the
                                // failure.
                                StatsUtil.statsUpgradeEvent(context, autoInstall ? 0:1, 2, c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)));
                            }
                        }
                        c.close();
                        // Runs after any status for the matching id, including pending or running
                        // rows that reach neither branch.
                        stopSelf();
                    }
                }
            }
        }
    }

    /**
     * Accepts the file only when PackageManager can parse the archive at the URI's path and its
     * package name equals this app's. Its signature array must also be non-empty and equal,
     * element by element and in order, to the installed app's. Any exception from parsing or
     * lookup yields false.
     */
    private static boolean isSignedUpgradeOfSelf(Context context, String uriString) {
        String path = Uri.parse(uriString).getPath();
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            if (archive == null || !context.getPackageName().equals(archive.packageName)) {
                Log.e(Constants.TAG, "downloaded package does not match this application");
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            boolean matches = archive.signatures != null && archive.signatures.length > 0
                    && installed.signatures != null
                    && Arrays.equals(archive.signatures, installed.signatures);
            if (!matches) {
                Log.e(Constants.TAG, "downloaded package signature does not match this application");
            }
            return matches;
        } catch (Exception e) {
            Log.e(Constants.TAG, e.toString());
        }
        return false;
    }

    /**
     * Reads the enabled setting of the system downloads provider package. Default or enabled
     * counts as available; disabled states, or a lookup that throws because the package is absent,
     * count as unavailable.
     */
    private static boolean isDownloadManagerAvailable(Context context) {
        try {
            int state = context.getPackageManager().getApplicationEnabledSetting(
                    "com.android.providers.downloads");
            return state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } catch (Exception e) {
            Log.e(Constants.TAG, e.toString());
        }
        return false;
    }
}
