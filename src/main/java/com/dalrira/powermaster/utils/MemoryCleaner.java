package com.dalrira.powermaster.utils;

import android.content.Context;
import android.os.Build;

/**
 * The power usage list reads app usage, which needs usage access from Lollipop on.
 */
public class MemoryCleaner {
    public static boolean shouldCheckUsagePermission(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
