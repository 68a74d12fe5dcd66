/*
 * Static logging helpers write to the Android log only when logEnabled is true, and poolable
 * Logger instances carry a per-instance tag. With prefixing on, output goes under the fixed tag
 * "NEWSSDK" and the caller's tag is prepended to the message. With prefixing off, output goes
 * under the caller's tag itself. The bundle helpers render Bundle contents, including nested
 * bundles and arrays, as strings for log messages.
 */
package com.dalrira.news.utils;

import android.os.Bundle;
import android.support.v4.util.Pools;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.Iterator;

public class Logger {

    public static boolean enabled = false;
    /**
     * Computed at class load, when enabled is still false, so at first only the system log
     * property for "news_sdk" at VERBOSE (2) counts; setEnabled recomputes it.
     */
    public static boolean logEnabled = Log.isLoggable("news_sdk", 2)
            || Logger.enabled;

    /**
     * When true, all output goes under "NEWSSDK" and the caller's tag moves into the message.
     */
    public static boolean tagPrefixed = true;
    /**
     * Stops the same instance from being released to the pool twice.
     */
    private boolean recycled = false;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
        logEnabled = Log.isLoggable("news_sdk", 2)
               || Logger.enabled;
    }

    public Logger(String tag) {
        this.tag = tag;
    }

    protected String tag;

    public static void setTagPrefixed(boolean isTagPrefixed) {
        tagPrefixed = isTagPrefixed;
    }

    /**
     * Holds up to 10 released loggers; SynchronizedPool lets obtain and recycle run from any
     * thread.
     */
    private static Pools.SynchronizedPool<Logger> pool;

    private static void initPool() {
        if (pool == null) {
            pool = new Pools.SynchronizedPool<>(10);
        }
    }

    /**
     * Takes a pooled instance and resets its state, or creates a new one when the pool is empty.
     * If clearPool ran, initPool first builds a new empty pool.
     */
    public static Logger obtain(String tag, boolean tagPrefixed) {
        initPool();
        Logger logger = pool.acquire();
        if (logger != null) {
            logger.recycled = false;
            logger.tag = tag;
        } else {
            logger = new Logger(tag);
        }
        return logger;
    }

    /**
     * After clearPool the pool is null, so nothing happens and the instance keeps its tag. When
     * the pool's 10 slots are full, the pool does not keep the released instance.
     */
    public void recycle() {
        if (!recycled && pool != null) {
            recycled = true;
            tag = null;
            pool.release(this);
        }
    }

    public static void clearPool() {
        pool = null;
    }

    static {
        initPool();
    }

    /**
     * With prefixing on, tag "Feed" logs under "NEWSSDK" as "Feed: " followed by the formatted
     * text, and an empty or null tag logs the text alone. With prefixing off, a null tag falls
     * back to "NEWSSDK" while an empty tag is used as is.
     */
    public static void logInfo(String tag, String text, Object... args) {
        if (logEnabled) {
            if (tagPrefixed) {
                if (!TextUtils.isEmpty(tag)) {
                    Log.i("NEWSSDK", tag + ": " + StringUtils.format(text, args));
                } else {
                    Log.i("NEWSSDK", StringUtils.format(text, args));
                }
            } else {
                Log.i(tagOrDefault(tag), StringUtils.format(text, args));
            }
        }
    }

    /**
     * Untagged shortcut; with prefixing on it logs the bare text.
     */
    public static void logDebug(String text, Object... args) {
        logDebugWithTag(null, text, args);
    }



    public static void logDebugWithTag(String tag, String text, Object... args) {
        if (logEnabled) {
            if (tagPrefixed) {
                if (!TextUtils.isEmpty(tag)) {
                    Log.d("NEWSSDK", tag + ": " + StringUtils.format(text, args));
                } else {
                    Log.d("NEWSSDK", StringUtils.format(text, args));
                }
            } else {
                Log.d(tagOrDefault(tag), StringUtils.format(text, args));
            }
        }
    }

    public static void logWarn(String tag, String text, Object... args) {
        if (logEnabled) {
            if (tagPrefixed) {
                if (!TextUtils.isEmpty(tag)) {
                    Log.w("NEWSSDK", tag + ": " + StringUtils.format(text, args));
                } else {
                    Log.w("NEWSSDK", StringUtils.format(text, args));
                }
            } else {
                Log.w(tagOrDefault(tag), StringUtils.format(text, args));
            }
        }
    }

    public static void logError(String text, Object... args) {
        logErrorWithTag(null, text, args);
    }

    public static void logErrorWithTag(String tag, String text, Object... args) {
        if (logEnabled) {
            if (tagPrefixed) {
                if (!TextUtils.isEmpty(tag)) {
                    Log.e("NEWSSDK", tag + ": " + StringUtils.format(text, args));
                } else {
                    Log.e("NEWSSDK", StringUtils.format(text, args));
                }
            } else {
                Log.e(tagOrDefault(tag), StringUtils.format(text, args));
            }
        }
    }

    /**
     * Builds "{key=value, ...}" in keySet order. Nested bundles recurse, a bundle holding itself
     * prints "{this}", object arrays use Arrays.toString, and anything else uses String.valueOf,
     * so primitive arrays print as type and hash. A bundle with a=1 and a String array b of x and
     * y prints as "{a=1, b=[x, y]}" in some order; null gives "null".
     */
    public static String bundleToString(Bundle bundle) {
        String result;
        if (bundle == null) {
            result = "null";
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append('{');
            Iterator<String> itr = bundle.keySet().iterator();
            while (itr.hasNext()) {
                String key = itr.next();
                builder.append(key);
                builder.append('=');

                Object val = bundle.get(key);
                if (val instanceof Bundle) {
                    builder.append(val == bundle ? "{this}" : bundleToString((Bundle) val));
                } else if (val instanceof Bundle[]) {
                    builder.append(bundlesToString((Bundle[]) val));
                } else if (val instanceof Object[]) {
                    builder.append(Arrays.toString((Object[]) val));
                } else {
                    builder.append(String.valueOf(val));
                }
                // The separator goes only between entries, so an empty bundle prints "{}".
                if (itr.hasNext()) {
                    builder.append(',').append(' ');
                }
            }
            builder.append('}');
            result = builder.toString();
        }
        return result;
    }

    /**
     * Joins each element's bundleToString with ", " inside brackets; a null element prints "null"
     * and an empty array "[]".
     */
    public static String bundlesToString(Bundle[] bundle) {
        String result;
        if (bundle == null) {
            result = "null";
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append('[');
            for (int i = 0; i < bundle.length; i++) {
                builder.append(bundleToString(bundle[i]));
                if (i < (bundle.length - 1)) {
                    builder.append(',').append(' ');
                }
            }
            builder.append(']');
            result = builder.toString();
        }
        return result;
    }

    /**
     * Instance forms log under this logger's tag, or "NEWSSDK" if it is null, and then follow the
     * same prefixing rules as the static methods.
     */
    public void logDebugTagged(String text, Object... args) {
        logDebugWithTag(tagOrDefault(tag), text, args);
    }

    public void logErrorTagged(String text, Object... args) {
        logErrorWithTag(tagOrDefault(tag), text, args);
    }

    private static String tagOrDefault(String tag) {
        return firstNonNull(tag, "NEWSSDK");
    }

    private static <T> T firstNonNull(T first, T second) {
        return first != null ? first : second;
    }
}
