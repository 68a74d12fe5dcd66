package com.dalrira.news.utils;

import android.text.TextUtils;

public class StringUtils {

    public static boolean isNotEmpty(String s) {
        return !TextUtils.isEmpty(s);
    }

    /**
     * String.format that gives the text itself when there are no args or the format fails.
     */
    public static String format(String text, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (Exception e) {
            return text;
        }
    }
}
