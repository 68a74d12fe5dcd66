package com.dalrira.powermaster.config;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalrira.news.configcenter.ConfigListener;
import com.dalrira.news.configcenter.ConfigManager;
import com.dalrira.news.configcenter.RequestInfo;
import com.dalrira.news.utils.AndroidUtils;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.beans.ConfigSettings;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.upgrade.InstallHelper;
import com.dalrira.powermaster.upgrade.UpgradeSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the app's remote config through the config centre, under the app's own name and key:
 * "getAppConfig" fills ConfigSettings, "getUpgradeInfo" fills UpgradeSettings. The answer
 * arrives on the main thread.
 */
public class AppConfigCenter {
    public static final String API_APP_CONFIG = "getAppConfig";
    public static final String API_UPGRADE_INFO = "getUpgradeInfo";

    public static void init(Context context) {
        request(context.getApplicationContext(), true, false);
    }

    /**
     * Asks for the upgrade info only, then starts the download of a newer version.
     */
    public static void checkUpgrade(Context context) {
        request(context.getApplicationContext(), false, true);
    }

    private static void request(final Context context, final boolean appConfig, final boolean download) {
        final RequestInfo info = new RequestInfo();
        info.setAppId(Constants.APP_NAME);
        info.setVersion(Constants.APP_KEY);
        info.setEnabled(true);
        Bundle filter = new Bundle();
        filter.putString("package", context.getPackageName());
        filter.putString("app_ver", String.valueOf(AndroidUtils.getVersionCode(context)));
        if (appConfig) {
            info.addRequest(API_APP_CONFIG, filter);
        }
        info.addRequest(API_UPGRADE_INFO, filter);
        final ConfigListener listener = new ConfigListener() {
            @Override
            public void onConfigChanged(Bundle output) {
                if (output == null || !output.getBoolean("result")) {
                    Log.w(Constants.TAG, "config sync failed");
                    return;
                }
                JSONObject config = firstRow(output, API_APP_CONFIG);
                if (config != null) {
                    ConfigSettings.getInstance(context).update(config);
                }
                if (appConfig) {
                    LocalSettings.getInstance(context).setLastConfigSyncTime(System.currentTimeMillis());
                }
                JSONObject upgrade = firstRow(output, API_UPGRADE_INFO);
                if (upgrade != null) {
                    UpgradeSettings.getInstance(context).update(upgrade);
                }
                if (download) {
                    new InstallHelper(context).download();
                }
            }
        };
        // The config centre answers on the thread that first made it: that is the main thread,
        // never the service's own thread, which ends with the service.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ConfigManager.getInstance(context).fetchConfig(info, listener);
            }
        });
    }

    private static JSONObject firstRow(Bundle output, String api) {
        Bundle apiOutput = output.getBundle(api);
        Object data = apiOutput == null ? null : apiOutput.get("data");
        if (!(data instanceof Bundle[]) || ((Bundle[]) data).length == 0 || ((Bundle[]) data)[0] == null) {
            return null;
        }
        Bundle row = ((Bundle[]) data)[0];
        JSONObject object = new JSONObject();
        try {
            for (String key : row.keySet()) {
                object.put(key, JSONObject.wrap(row.get(key)));
            }
        } catch (JSONException e) {
            return null;
        }
        return object;
    }
}
