/*
 * Opens news links either in a Chrome Custom Tab or in the app's own browser activity. bind checks
 * that the Custom Tabs client class exists and looks up an installed Chrome channel offering the
 * Custom Tabs service. openUrl uses a custom tab only when that check passed, a package was found
 * and the arguments ask for one. Otherwise, or when launching fails, it opens NewsBrowserActivity.
 * The lookup result is cached on a lazily created singleton.
 */
package com.dalrira.news.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;

import com.dalrira.news.R;
import com.dalrira.news.utils.compat.ActivityStarter;
import com.dalrira.news.view.NewsBrowserActivity;

public class NewsOpenHelper {

    /**
     * Created lazily without synchronization; release drops it, so the next getInstance starts
     * unbound.
     */
    private static NewsOpenHelper instance;

    public static NewsOpenHelper getInstance() {
        if (instance == null) {
            instance = new NewsOpenHelper();
        }
        return instance;
    }

    private static void log(String log,Object... params) {
        Logger.logDebugWithTag("NewsOpenHelper", log, params);
    }

    private NewsOpenHelper() {
    }

    private String packageName;
    /**
     * Set only by bind; until bind runs it stays false, and every URL opens in the in-app browser.
     */
    private boolean chromeAvailable;
    /**
     * Tries stable, beta and dev Chrome in that order and returns the first that resolves the
     * Custom Tabs service, or null if none does.
     */
    private String findCustomTabsPackage(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent activityIntent = new Intent("android.support.customtabs.action.CustomTabsService");

        String[] packages = new String[]{"com.android.chrome", "com.chrome.beta", "com.chrome.dev"};
        int size = packages.length;

        for (int i = 0; i < size; ++i) {
            String packageName = packages[i];
            activityIntent.setPackage(packageName);
            if (pm.resolveService(activityIntent, 0) != null) {
                return packageName;
            }
        }
        return null;
    }

    public void bind(Context context) {
        bindCustomTabsService(context);
    }

    private void bindCustomTabsService(Context context) {
        log("bindChromeService");
        try {
            // Loading the class by name tells at run time whether the Custom Tabs client from the
            // support library is present.
            Class.forName("android.support.customtabs.CustomTabsClient");
        } catch (ClassNotFoundException e) {
            log("CustomTabsClient not found");
            chromeAvailable = false;
            return;
        }
        chromeAvailable = true;

        packageName = findCustomTabsPackage(context);
        log("getPackage =%s", packageName);
        if (packageName == null) {
            return;
        }
    }

    public boolean isCustomTabsAvailable(Context context) {
        // A null result is not cached, so the lookup repeats on each call until a package is
        // found.
        if (packageName == null) {
            packageName = findCustomTabsPackage(context);
        }
        return chromeAvailable && packageName != null;
    }

    public void openUrl(Context context, Bundle args) {
        if (packageName == null) {
            packageName = findCustomTabsPackage(context);
        }
        log("startActivity pkg=%s", packageName);

        boolean openInApp = true;
        String url = args.getString("url");
        // A missing "custom_tab" reads as false, which sends the URL to the in-app browser.
        boolean customTab = args.getBoolean("custom_tab");
        if (chromeAvailable && packageName != null && customTab) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setStartAnimations(context, R.anim.slide_in_right, R.anim.slide_out_left)
                    .setExitAnimations(context, R.anim.slide_in_left, R.anim.slide_out_right)
                    .setToolbarColor(ResUtils.getColor(context, R.color.qk_news_sdk_title_color))
                    .setShowTitle(true);
            final CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.intent.setPackage(packageName);
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try{
                customTabsIntent.intent.setData(Uri.parse(url));
                ActivityStarter.start(context, customTabsIntent.intent, customTabsIntent.startAnimationBundle);
                openInApp = false;
            } catch (Exception e){
                log("customTabsIntent launchUrl error :%s", e.getLocalizedMessage());
                openInApp = true;
            }
        }
        // custom tab not launched: open in the in-app browser
        if (openInApp) {
            NewsBrowserActivity.start(context, args, null);
        }
    }

    public static void release() {
        if (null != instance) {
            instance = null;
        }
    }
}
