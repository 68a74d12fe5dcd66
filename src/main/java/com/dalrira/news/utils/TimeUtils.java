package com.dalrira.news.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * @return the time now in seconds
     */
    public static long getUnixTime() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * @return milliseconds passed since time (negative when time lies ahead)
     */
    public static long getTimeDurFrom(long time) {
        return System.currentTimeMillis() - time;
    }

    /**
     * @return today as a day key, e.g. "20240131"
     */
    public static String getSimpleDate() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /**
     * Parses date with pattern.
     *
     * @return the time in milliseconds, or 0 when it can't be parsed
     */
    public static long format(String date, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(date).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A time relative to now for the feed rows: "Just now", "5 min ago", "3 h ago", else the date.
     *
     * @return null for time 0 (no time)
     */
    public static String timeUtilNow(long time) {
        if (time <= 0) {
            return null;
        }
        long dur = getTimeDurFrom(time);
        if (dur < MINUTE) {
            return "Just now";
        }
        if (dur < HOUR) {
            return dur / MINUTE + " min ago";
        }
        if (dur < DAY) {
            return dur / HOUR + " h ago";
        }
        return new SimpleDateFormat("MM-dd", Locale.US).format(new Date(time));
    }
}
