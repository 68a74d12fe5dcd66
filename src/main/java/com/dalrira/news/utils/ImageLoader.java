/*
 * A process-wide singleton loads images into ImageViews. A memory-cache hit is set at once. A miss
 * runs fetch on a three-thread pool, which reads the disk cache or downloads the image, decodes it
 * at a bounded width and posts the bitmap back to the main thread. The pending map ties each view
 * to the key it last asked for, so a late result for a reused view is dropped. init configures the
 * caches and the Wi-Fi rule. release shuts the pool, after which new downloads are refused.
 */
package com.dalrira.news.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The SDK's image loader: loads an image URL into an ImageView off the main thread over OkHttp,
 * with a memory cache and a disk cache in the app's cache folder. A failed or offline load leaves
 * the view as it was. With Wi-Fi only set, images come from the network only on Wi-Fi.
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";
    /**
     * Type 1 decodes to the full screen width. Any other type halves it.
     */
    private static final int TYPE_FULL_WIDTH = 1;

    private static ImageLoader instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys mean a view that is no longer referenced elsewhere drops out of the map instead of
     * being held by a load. All access synchronizes on the map itself.
     */
    private final Map<ImageView, String> pending = new WeakHashMap<>();
    /**
     * Daemon threads, so loader threads do not keep the process's JVM from exiting.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "news-image");
            t.setDaemon(true);
            return t;
        }
    });
    private final OkHttpClient client = new OkHttpClient();
    /**
     * The default budget is an eighth of the maximum heap, counted in bitmap bytes. The field is
     * volatile because init may swap the cache while workers are putting bitmaps into it.
     */
    private volatile LruCache<String, Bitmap> memCache = newMemCache(Runtime.getRuntime().maxMemory() / 8);
    private volatile Context context;
    private volatile File diskDir;
    private volatile long diskCacheSize;
    private volatile boolean wifiOnly;
    private volatile boolean initialized;

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public static synchronized boolean isInitialized() {
        return instance != null && instance.initialized;
    }

    public static synchronized void clearMemory() {
        if (instance != null) {
            instance.memCache.evictAll();
        }
    }

    private static LruCache<String, Bitmap> newMemCache(long size) {
        // never more than a quarter of the heap
        int max = (int) Math.max(1024, Math.min(size, Runtime.getRuntime().maxMemory() / 4));
        return new LruCache<String, Bitmap>(max) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Entries are measured in bitmap bytes, so the cache limit is a byte budget rather
                // than an entry count.
                return value.getByteCount();
            }
        };
    }

    public synchronized void init(Builder builder) {
        // The application context is kept so the singleton never holds an Activity passed in by
        // the caller.
        context = builder.context == null ? null : builder.context.getApplicationContext();
        wifiOnly = builder.wifiOnly;
        diskCacheSize = builder.diskCacheSize;
        // A memory cache size of zero or less keeps the current cache and its contents.
        if (builder.memCacheSize > 0) {
            memCache = newMemCache(builder.memCacheSize);
        }
        // Disk caching needs both a context and a positive size. If the folder can't be created,
        // diskDir is null and fetch goes to the network only.
        if (context != null && diskCacheSize > 0) {
            diskDir = new File(context.getCacheDir(), "news_images");
            if (!diskDir.isDirectory() && !diskDir.mkdirs()) {
                diskDir = null;
            }
        }
        initialized = true;
        Logger.logDebugWithTag(TAG, "init wifiOnly=%s disk=%s", wifiOnly, diskDir);
    }

    /**
     * Drops the memory cache and stops loading; the next getInstance() starts afresh.
     */
    public void release() {
        // The static field is cleared only if it still points at this object, so releasing an old
        // instance does not drop a newer one.
        synchronized (ImageLoader.class) {
            if (instance == this) {
                instance = null;
            }
        }
        memCache.evictAll();
        // Interrupts running loads. Later calls to execute are rejected, and loadImageWithType
        // catches the rejection.
        executor.shutdownNow();
        initialized = false;
    }

    public void loadImage(String url, ImageView imageView) {
        loadImageWithType(url, imageView, 0);
    }

    /**
     * @param type 1 for an image shown at full width, 0 for a thumbnail (decoded at most half the
     *             screen width)
     */
    public void loadImageWithType(final String url, final ImageView imageView, int type) {
        if (imageView == null) {
            return;
        }
        // An empty URL clears the view and forgets its pending key, so an earlier request cannot
        // fill the view later.
        if (TextUtils.isEmpty(url)) {
            synchronized (pending) {
                pending.remove(imageView);
            }
            imageView.setImageDrawable(null);
            return;
        }
        // Example: on a screen 1080 pixels wide, type 1 gives 1080 and type 0 gives 540.
        final int maxWidth = Resources.getSystem().getDisplayMetrics().widthPixels / (type == TYPE_FULL_WIDTH ? 1 : 2);
        // The width is part of the key, so the full-width bitmap and the thumbnail bitmap of one
        // URL are cached separately.
        final String key = url + "#" + maxWidth;
        Bitmap cached = memCache.get(key);
        if (cached != null) {
            // Forgetting the pending key stops an earlier, slower load from replacing this cached
            // bitmap.
            synchronized (pending) {
                pending.remove(imageView);
            }
            imageView.setImageBitmap(cached);
            return;
        }
        synchronized (pending) {
            // The key is recorded before the task is queued. The main-thread callback compares
            // against it when the result arrives.
            pending.put(imageView, key);
        }
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = fetch(url, maxWidth);
                    if (bitmap == null) {
                        return;
                    }
                    // The bitmap is cached even if the view has moved on, so the next request for
                    // this key is served from memory.
                    memCache.put(key, bitmap);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (pending) {
                                if (!key.equals(pending.get(imageView))) {
                                    return; // the view was bound to another image meanwhile
                                }
                                pending.remove(imageView);
                            }
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            });
        } catch (Exception e) {
            // released: the view stays as it was
        }
    }

    /**
     * @return the decoded image from the disk cache or the network, or null
     */
    private Bitmap fetch(String url, int maxWidth) {
        try {
            // The disk file name is the MD5 of the URL alone, so all widths of one URL share one
            // downloaded file.
            File file = diskDir == null ? null : new File(diskDir, CodecUtils.MD5(url));
            byte[] data = null;
            if (file != null && file.isFile()) {
                data = readFile(file);
                // Touching the file marks it as recently used, which the trim in writeFile relies
                // on.
                file.setLastModified(System.currentTimeMillis());
            }
            if (data == null) {
                // The Wi-Fi-only rule blocks only network fetches, so a disk hit still decodes
                // offline. Without a context, the Wi-Fi check can't run and the download is
                // skipped.
                if (wifiOnly && (context == null || !NetworkUtils.isWifiConnected(context))) {
                    return null;
                }
                // A synchronous call: the worker thread blocks until the response arrives.
                Response response = client.newCall(new Request.Builder().url(url).build()).execute();
                try {
                    if (!response.isSuccessful() || response.body() == null) {
                        return null;
                    }
                    data = response.body().bytes();
                } finally {
                    // The response is closed in finally so its connection is released on a failed
                    // status too.
                    response.close();
                }
                if (file != null) {
                    // The raw bytes are stored before decoding, so a later request at another
                    // width can reuse them.
                    writeFile(file, data);
                }
            }
            return decode(data, maxWidth);
        } catch (Throwable e) {
            Logger.logDebugWithTag(TAG, "load failed %s: %s", url, e);
            return null;
        }
    }

    private static Bitmap decode(byte[] data, int maxWidth) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the image dimensions and allocates no pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        int sample = 1;
        // The sample doubles while half the sampled width still reaches maxWidth. Example: a
        // 4000-pixel-wide image with maxWidth 540 gives sample 4 and a 1000-pixel-wide bitmap,
        // because 4000/8 = 500 falls below 540.
        while (maxWidth > 0 && opts.outWidth / (sample * 2) >= maxWidth) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        // Fresh options turn inJustDecodeBounds back off, so this pass decodes pixels. Data that
        // cannot be decoded gives null.
        opts.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }

    private static byte[] readFile(File file) throws Exception {
        // The buffer is sized to the file length, and readFully throws if fewer bytes can be read.
        byte[] data = new byte[(int) file.length()];
        Closer closer = new Closer();
        try {
            DataInputStream in = closer.register(new DataInputStream(new FileInputStream(file)));
            in.readFully(data);
        } finally {
            closer.close();
        }
        return data;
    }

    /**
     * Writes the file, then deletes the least recently used files beyond the disk cache size.
     */
    private void writeFile(File file, byte[] data) throws Exception {
        // The data is written to a temporary file and then renamed, so the final name never points
        // at a half-written image.
        File tmp = new File(file.getPath() + ".tmp");
        Closer closer = new Closer();
        try {
            closer.register(new FileOutputStream(tmp)).write(data);
        } finally {
            closer.close();
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            return;
        }
        // Locked on the loader so two workers never trim the folder at the same time.
        synchronized (this) {
            File[] files = diskDir.listFiles();
            if (files == null) {
                return;
            }
            long total = 0;
            for (File f : files) {
                // The total counts every entry in the folder, including the file just written.
                total += f.length();
            }
            // Sorted oldest modification first, so the least recently read or written images are
            // deleted first.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            // Stops as soon as the total fits. Example: 12 MB stored under a 10 MB limit deletes
            // the oldest files until at most 10 MB remain.
            for (int i = 0; i < files.length && total > diskCacheSize; i++) {
                total -= files[i].length();
                files[i].delete();
            }
        }
    }

    /**
     * Unset values stay at 0 or false: no disk cache, the default memory cache and network loads
     * on any connection.
     */
    public static class Builder {
        private Context context;
        private boolean wifiOnly;
        private long diskCacheSize;
        private long memCacheSize;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setWifiOnly(boolean wifiOnly) {
            this.wifiOnly = wifiOnly;
            return this;
        }

        public Builder setDiskCacheSize(long diskCacheSize) {
            this.diskCacheSize = diskCacheSize;
            return this;
        }

        public Builder setMemCacheSize(long memCacheSize) {
            this.memCacheSize = memCacheSize;
            return this;
        }
    }
}
