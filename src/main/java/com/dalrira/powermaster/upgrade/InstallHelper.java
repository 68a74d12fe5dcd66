package com.dalrira.powermaster.upgrade;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.dalrira.news.utils.AndroidUtils;
import com.dalrira.powermaster.Constants;

import java.io.File;

/**
 * Starts the download of the newest version, or the install of the one already downloaded.
 */
public class InstallHelper {
    private static final String FILE_AUTHORITY = "com.dalrira.powermaster.upgrade";

    private final Context mContext;

    public InstallHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The remote version unless it is negative and the compat version is positive.
     */
    private int getTargetVersion() {
        UpgradeSettings settings = UpgradeSettings.getInstance(mContext);
        int remote = settings.getRemoteVersion();
        int compat = settings.getCompatRemoteVersion();
        return (remote >= 0 || compat <= 0) ? remote : compat;
    }

    public void downloadOrInstall() {
        UpgradeSettings settings = UpgradeSettings.getInstance(mContext);
        String apkPath = settings.getApkPath();
        int target = getTargetVersion();
        if (target > 0 && settings.getDownloadedVersion() == target && apkPath != null
                && new File(Uri.parse(apkPath).getPath()).exists()) {
            installPkg(mContext, Uri.parse(apkPath));
        } else {
            download();
        }
    }

    /**
     * Asks UpgradeService for a version newer than this one, unless Google Play delivers it.
     */
    public void download() {
        UpgradeSettings settings = UpgradeSettings.getInstance(mContext);
        int target = getTargetVersion();
        String url = settings.getApkUrl();
        if (target <= AndroidUtils.getVersionCode(mContext) || url == null || url.isEmpty()
                || settings.getUpgradeSource() == Constants.UPGRADE_SOURCE_GP) {
            return;
        }
        Intent intent = new Intent(UpgradeService.DOWNLOAD_APK);
        intent.setClass(mContext, UpgradeService.class);
        intent.putExtra(UpgradeService.URL_EXTRA, url);
        intent.putExtra(UpgradeService.VERSION_EXTRA, target);
        mContext.startService(intent);
    }

    /**
     * Opens the system installer for a file:// apk uri.
     */
    public static void installPkg(Context context, Uri apkUri) {
        Uri uri = apkUri;
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && "file".equals(apkUri.getScheme())) {
            uri = FileProvider.getUriForFile(context, FILE_AUTHORITY, new File(apkUri.getPath()));
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        try {
            context.startActivity(install);
        } catch (Exception e) {
            Log.e(Constants.TAG, "cannot open the installer: " + e);
        }
    }
}
