package com.dalrira.news.utils;

/**
 * Number parsing that never throws: bad input gives 0 or the default.
 */
public class LangUtils {

    public static int parseInt(String value) {
        return parseInt(value, 0);
    }

    public static int parseInt(String value, int def) {
        return parseInt(value, 10, def);
    }

    /**
     * With radix 16 a "0x" prefix is accepted.
     */
    public static int parseInt(String value, int radix, int def) {
        if (value == null) {
            return def;
        }
        String s = value.trim();
        if (radix == 16 && (s.startsWith("0x") || s.startsWith("0X"))) {
            s = s.substring(2);
        }
        try {
            return Integer.parseInt(s, radix);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * @return true or false for "true" or "false" (any case), else def
     */
    public static boolean parseBoolean(String value, boolean def) {
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return def;
    }
}
