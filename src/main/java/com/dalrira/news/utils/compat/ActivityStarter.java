/*
 * Starts an activity, passing the options bundle from Jelly Bean on and dropping it on older
 * versions.
 */
package com.dalrira.news.utils.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class ActivityStarter {
    public static void start(Context context, Intent intent, Bundle options) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityStarterApi16.start(context, intent, options);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Kept in its own class so the API 16 call is reached only behind the version check.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static class ActivityStarterApi16 {

        public static void start(Context context, Intent intent, Bundle options) {
            context.startActivity(intent, options);
        }
    }
}
