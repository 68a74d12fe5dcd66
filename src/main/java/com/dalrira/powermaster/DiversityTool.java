package com.dalrira.powermaster;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;

import com.dalrira.news.d.trial.NoviceManager;
import com.dalrira.powermaster.config.AppConfigCenter;
import com.dalrira.powermaster.utils.StatsUtil;

/**
 * Ties the app to its channel, the ad SDK, the novice protection and the upgrade check.
 */
public class DiversityTool {
    private static final String CHANNEL_META = "CHANNEL";
    private static final String DEFAULT_CHANNEL = "default";

    private static Application sApp;

    public static void initAdvSdk(Application app) {
        sApp = app;
    }

    /**
     * The channel of this build (manifest meta-data CHANNEL), "default" without one.
     */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(CHANNEL_META) != null) {
                return String.valueOf(info.metaData.get(CHANNEL_META));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // own package
        }
        return DEFAULT_CHANNEL;
    }

    /**
     * Starts the novice protection's clock at the first start, so its period counts from there.
     */
    public static void init() {
        if (sApp != null) {
            NoviceManager.isGrownUp(sApp);
        }
    }

    /**
     * Asks the config centre for the newest version; a newer one is downloaded.
     */
    public static void doUpgrade(Context context) {
        AppConfigCenter.checkUpgrade(context);
    }

    public static void setGiftBox(final Activity activity, ImageView giftBox, boolean show, final String clickStat) {
        if (giftBox == null) {
            return;
        }
        giftBox.setVisibility(show ? View.VISIBLE : View.GONE);
        giftBox.setOnClickListener(show ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatsUtil.statsClickEvent(activity, clickStat);
            }
        } : null);
    }
}
