package com.dalrira.powermaster.induction;

import android.content.Context;

import com.dalrira.powermaster.beans.LocalSettings;

/**
 * The tips pager is shown on the first few plug-ins; after that the floating button.
 */
public class InductionUtils {
    static final int MAX_TIPS_SHOW_TIMES = 3;

    public static boolean shouldShowTips(Context context) {
        return LocalSettings.getInstance(context).getTipsShowTimes() < MAX_TIPS_SHOW_TIMES;
    }
}
