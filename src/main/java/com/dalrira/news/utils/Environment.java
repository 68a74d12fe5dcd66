/*
 * Builds printable text for the resource configuration, the build fields and the display metrics,
 * each as a single string with no parsing.
 */
package com.dalrira.news.utils;

import android.content.res.Resources;
import android.os.Build;

/**
 * Printable descriptions of the device for the debug dump.
 */
public class Environment {

    public static String getConfiguration(Resources res) {
        return String.valueOf(res.getConfiguration());
    }

    public static String getBuild() {
        // Fixed order of comma-separated name=value pairs.
        return "brand=" + Build.BRAND + ", model=" + Build.MODEL + ", device=" + Build.DEVICE
                + ", release=" + Build.VERSION.RELEASE + ", sdk=" + Build.VERSION.SDK_INT;
    }

    public static String getDisplayMetrics(Resources res) {
        return String.valueOf(res.getDisplayMetrics());
    }
}
