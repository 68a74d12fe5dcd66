package com.dalrira.powermaster.upgrade;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * What the config centre said about the newest version, and what has been downloaded of it.
 */
public class UpgradeSettings {
    private static final String PREFS_NAME = "upgrade_settings";
    private static final String REMOTE_VERSION = "remote_version";
    private static final String COMPAT_REMOTE_VERSION = "compat_remote_version";
    private static final String UPGRADE_WAY = "upgrade_way";
    private static final String UPGRADE_SOURCE = "upgrade_source";
    private static final String APK_URL = "apk_url";
    private static final String DOWNLOADED_VERSION = "downloaded_version";
    private static final String APK_PATH = "apk_path";

    private static UpgradeSettings sInstance;
    private final Context mApp;
    private final SharedPreferences mPrefs;

    private UpgradeSettings(Context context) {
        mApp = context.getApplicationContext();
        mPrefs = mApp.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized UpgradeSettings getInstance(Context context) {
        // one instance per application object
        if (sInstance == null || sInstance.mApp != context.getApplicationContext()) {
            sInstance = new UpgradeSettings(context);
        }
        return sInstance;
    }

    /**
     * Stores one upgrade row of the config centre: remote_version, compat_remote_version,
     * upgrade_way (1 silent), upgrade_source (1 Google Play) and apk_url.
     */
    public void update(JSONObject info) {
        mPrefs.edit()
                .putInt(REMOTE_VERSION, info.optInt(REMOTE_VERSION, -1))
                .putInt(COMPAT_REMOTE_VERSION, info.optInt(COMPAT_REMOTE_VERSION, -1))
                .putBoolean(UPGRADE_WAY, info.optInt(UPGRADE_WAY, 0) == 1)
                .putInt(UPGRADE_SOURCE, info.optInt(UPGRADE_SOURCE, 2))
                .putString(APK_URL, info.optString(APK_URL, null))
                .apply();
    }

    /**
     * Below 0 when there is none.
     */
    public int getRemoteVersion() {
        return mPrefs.getInt(REMOTE_VERSION, -1);
    }

    public int getCompatRemoteVersion() {
        return mPrefs.getInt(COMPAT_REMOTE_VERSION, -1);
    }

    /**
     * True for the silent (automatic) way.
     */
    public boolean getUpgradeWay() {
        return mPrefs.getBoolean(UPGRADE_WAY, false);
    }

    /**
     * 1 Google Play, 2 this app's own download.
     */
    public int getUpgradeSource() {
        return mPrefs.getInt(UPGRADE_SOURCE, 2);
    }

    public String getApkUrl() {
        return mPrefs.getString(APK_URL, null);
    }

    /**
     * 0 when nothing is downloaded.
     */
    public int getDownloadedVersion() {
        return mPrefs.getInt(DOWNLOADED_VERSION, 0);
    }

    /**
     * The file:// uri of the downloaded apk.
     */
    public String getApkPath() {
        return mPrefs.getString(APK_PATH, null);
    }

    public void setDownloadData(int version, String apkPath) {
        mPrefs.edit().putInt(DOWNLOADED_VERSION, version).putString(APK_PATH, apkPath).apply();
    }
}
