package com.dalrira.news.sdk.report.store;

import android.content.Context;

import com.dalrira.news.sdk.report.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Events waiting for upload, in packages of up to 50 under files/news_stat_events/: each package
 * is the JSON text {"url": upload url, "event": [events]}, its file named by a rising number.
 * Packages are read and removed oldest first.
 */
public class EventStore {
    private static final int PACKAGE_SIZE = 50;
    private static final Object LOCK = new Object();

    private static File dir(Context context) {
        File dir = new File(context.getFilesDir(), "news_stat_events");
        dir.mkdirs();
        return dir;
    }

    private static File[] packages(Context context) {
        File[] files = dir(context).listFiles((d, name) -> name.matches("\\d+"));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files, (a, b) -> Long.compare(Long.parseLong(a.getName()), Long.parseLong(b.getName())));
        return files;
    }

    public static boolean isEmpty(Context context) {
        synchronized (LOCK) {
            return packages(context).length == 0;
        }
    }

    /**
     * Adds the event to the newest package for the same url, or, when that is full, when there is
     * none, or when {@code append} is false, to a new package.
     */
    public static void save(Context context, String url, JSONObject event, boolean append) {
        synchronized (LOCK) {
            try {
                File[] files = packages(context);
                JSONObject pkg = null;
                File file = null;
                if (append && files.length > 0) {
                    file = files[files.length - 1];
                    pkg = new JSONObject(new String(read(file), "UTF-8"));
                    if (!url.equals(pkg.optString("url")) || pkg.getJSONArray("event").length() >= PACKAGE_SIZE) {
                        pkg = null;
                    }
                }
                if (pkg == null) {
                    long next = files.length == 0 ? 1 : Long.parseLong(files[files.length - 1].getName()) + 1;
                    file = new File(dir(context), String.valueOf(next));
                    pkg = new JSONObject();
                    pkg.put("url", url);
                    pkg.put("event", new JSONArray());
                }
                pkg.getJSONArray("event").put(event);
                File tmp = new File(file.getPath() + ".tmp");
                try (OutputStream out = new FileOutputStream(tmp)) {
                    out.write(pkg.toString().getBytes("UTF-8"));
                }
                tmp.renameTo(file);
            } catch (Exception e) {
                Logger.error("QHStatAgent", "save event failed", e);
            }
        }
    }

    /**
     * The oldest package, or an empty array when none is left.
     */
    public static byte[] readNextPackage(Context context) {
        synchronized (LOCK) {
            File[] files = packages(context);
            if (files.length > 0) {
                try {
                    return read(files[0]);
                } catch (Exception e) {
                    Logger.error("QHStatAgent", "read package failed", e);
                    files[0].delete();
                }
            }
            return new byte[0];
        }
    }

    public static void removeCurrentPackage(Context context) {
        synchronized (LOCK) {
            File[] files = packages(context);
            if (files.length > 0) {
                files[0].delete();
            }
        }
    }

    private static byte[] read(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            return data;
        }
    }
}
