/*
 * Thin helpers over a Context: a string resource formatted with its arguments, and a color looked
 * up through ContextCompat so one call works on every API level.
 */
package com.dalrira.news.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class ResUtils {

    public static String getString(Context context, int resId, Object... formatArgs) {
        return context.getResources().getString(resId, formatArgs);
    }

    public static int getColor(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }
}
