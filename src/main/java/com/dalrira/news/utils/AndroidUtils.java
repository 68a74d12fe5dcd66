/*
 * Gathers app and OS version strings from the package manager and Build, and clears stale views
 * from InputMethodManager by reflection. The version lookups share getPackageInfo, so a failed
 * lookup becomes 0 or "" rather than an exception.
 */
package com.dalrira.news.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AndroidUtils {

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 ask for no extra package details. Any failure, such as the package not being
            // found, yields null, which the callers turn into their defaults.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * @return the dotted numeric part of the version name, e.g. "2.3.1" for "2.3.1-beta"
     */
    public static String getFormatVersionName(Context context) {
        // The pattern takes the first run of digits with its dotted parts. For example, "v10.2b"
        // gives "10.2", and a name with no digit gives "".
        Matcher m = Pattern.compile("\\d+(\\.\\d+)*").matcher(getVersionName(context));
        return m.find() ? m.group() : "";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * @return e.g. "Android 14"
     */
    public static String getFormatOsVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * Drops the views that InputMethodManager still holds once their window is gone, so a
     * destroyed activity can be collected.
     */
    public static void fixInputMethodManagerLeak(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // Each field is tried on its own, so a field missing on one platform version does not stop
        // the other fields from being cleared.
        for (String name : new String[]{"mCurRootView", "mServedView", "mNextServedView"}) {
            try {
                Field f = InputMethodManager.class.getDeclaredField(name);
                f.setAccessible(true);
                Object v = f.get(imm);
                // Only a view that is detached from its window is dropped. A view that is still
                // attached is left alone, so input keeps working.
                if (v instanceof View && !((View) v).isAttachedToWindow()) {
                    f.set(imm, null);
                }
            } catch (Throwable ignored) {
                // the field is not there on this version
            }
        }
    }
}
