/*
 * Serves pages of feed items: requestFeed registers a pooled PendingRequest, and fillAndDispatch
 * fills it from the channel's in-memory queue, then either completes it or asks the subclass's
 * createCall for a remote load. A remote response is parsed by the subclass, given listeners and
 * ids, written to a per-channel disk cache, queued, and fed back through fillAndDispatch. A
 * request completes once it holds a full page or has been dispatched more than once. When cached
 * loading is requested, items come straight from the newest disk files instead. The maps of
 * queues, pending requests and active calls are shared state that destroy cancels and clears, and
 * onShow and onOpen forward item events to the request's listeners and the event reporter.
 */
package com.dalrira.news.feed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.Pools;
import android.view.View;

import com.dalrira.news.NewsRequest;
import com.dalrira.news.common.Callback2;
import com.dalrira.news.common.OnNewsOpenListener;
import com.dalrira.news.common.OnNewsShowListener;
import com.dalrira.news.common.OnRequestListener;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.Closer;
import com.dalrira.news.utils.Collections;
import com.dalrira.news.utils.DeviceUtils;
import com.dalrira.news.utils.EventReporter;
import com.dalrira.news.utils.JSONConverter;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.NewsOpenHelper;
import com.dalrira.news.utils.Options;
import com.dalrira.news.utils.Preconditions;
import com.dalrira.news.utils.common.Cancelable;
import com.dalrira.news.utils.TaskExecutor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Base class for a news feed source: fills pages from in-memory queues,
 * loads missing items remotely and keeps a small disk cache per channel.
 */
public abstract class NewsFeedProvider<T> implements FeedData.OnOpenListener, FeedData.OnShowListener
{
    /**
     * Held weakly so the provider does not keep the Context alive; isAlive treats a cleared
     * reference the same as a destroyed provider.
     */
    protected WeakReference<Context> contextRef;
    protected String channelId;
    /**
     * Set by destroy; handleResponse, handleFailure, loadRemote and fillAndDispatch check it so
     * callbacks arriving after destruction do nothing.
     */
    private boolean destroyed = false;
    private DiskCache diskCache;
    private int showCount = 0;
    private int clickCount = 0;
    private Callback2 openCallback;
    /**
     * One FIFO queue per requested channel id; handleResponse appends parsed items and
     * fillAndDispatch polls them into requests, and items left over stay for the next request on
     * that channel.
     */
    protected final Map<String, LinkedBlockingQueue<FeedData>> feedQueues = new HashMap<>();
    /**
     * Keyed by PendingRequest.requestId; an entry is removed when its request completes or fails,
     * so any later callback for that key finds nothing and returns early.
     */
    private Map<String, PendingRequest> pendingRequests = new HashMap<>();
    /**
     * Filled in loadRemote under call.getTag() but emptied in handleResponse and handleFailure
     * under the request key, so createCall is expected to tag its call with the key it receives.
     */
    private Map<String, Cancelable> activeCalls = new HashMap<>();
    protected NewsRequest request;

    public NewsFeedProvider(Context c, String channelId, NewsRequest request) {
        this.contextRef = new WeakReference<>(c);
        // At most 20 items are read back from disk. Files live under the app cache dir in
        // com.dalrira.news.cache, then this provider's channel id, then the requested channel.
        this.diskCache = new DiskCache(c.getCacheDir().getAbsolutePath(), 20, channelId);
        this.channelId = channelId;
        this.request = request;
    }

    /**
     * Creates a channel's queue on first use, so this never returns null and each channel id gets
     * exactly one queue.
     */
    private LinkedBlockingQueue<FeedData> getOrCreateQueue(String channelId) {
        LinkedBlockingQueue<FeedData> queue = feedQueues.get(channelId);
        if (queue == null) {
            queue = new LinkedBlockingQueue<>();
            feedQueues.put(channelId, queue);
        }
        return queue;
    }

    private void addToQueue(String channelId, List<FeedData> items) {
        LinkedBlockingQueue<FeedData> queue = getOrCreateQueue(channelId);
        if (queue != null) {
            queue.addAll(items);
        }
    }

    /**
     * Subclasses may override this; scaleByDensity multiplies the page size sent to createCall by
     * it, and the int cast truncates, e.g. scale 1.5 with pageSize 7 gives 10.5, so 10 items are
     * requested.
     */
    public float getScale() {
        return 1f;
    }

    protected int scaleByDensity(int value) {
        return (int)(value*getScale());
    }

    public boolean isSwipeBack() {
        return false;
    }

    /**
     * Hook receiving the request type as flags; returning false makes the first dispatch skip the
     * in-memory queue, so with no items and zero attempts the request goes straight to loadRemote.
     */
    protected boolean canLoadPage(String channelId, int flags) {
        return true;
    }

    public void onStart() {
    }

    public void onChannelChanged(String channelId) {
    }

    public String getChannelId() {
        return channelId;
    }

    protected Context getContext() {
        return contextRef.get();
    }

    protected boolean isAlive() {
        return getContext() != null && !destroyed;
    }

    /**
     * The flag is set before onDestroy and cancellation so any callback triggered meanwhile sees
     * the provider as dead; pending requests are dropped without their listeners being notified.
     */
    public void destroy() {
        destroyed = true;
        onDestroy();

        for (String key : activeCalls.keySet()) {
            activeCalls.get(key).cancel();
        }

        activeCalls.clear();
        pendingRequests.clear();
        feedQueues.clear();
    }

    /**
     * The request is looked up before anything else, so a response for a request that already
     * completed, failed or was cleared is discarded without being parsed, cached or queued.
     */
    private void handleResponse(String key, T response) {
        PendingRequest req = pendingRequests.get(key);

        if (req == null || destroyed) {
            return;
        }

        List<FeedData> newsItems = parseResponse(response);
        reportLoadResult(key, Collections.getSize(newsItems));
        prepareItems(newsItems, false);
        // Items are saved and queued before dispatch, so the disk cache and the queue get the
        // whole parsed batch even when the request needs only part of it.
        diskCache.save(req.channel, newsItems);
        addToQueue(req.channel, newsItems);
        // Runs a second pass with queue draining allowed; if the page is still short and attempts
        // is not yet above 1, this pass starts another remote load.
        fillAndDispatch(key, true);
        activeCalls.remove(key);
    }

    /**
     * Status is succeeded only for request type 2 and failed for any other type; way is cache when
     * the parsed batch is empty and default otherwise.
     */
    private void reportLoadResult(String key, int itemsCount) {
        PendingRequest req = pendingRequests.get(key);
        if(req==null || destroyed) {
            return;
        }
        int status = EventReporter.STATUS_FAILED;
        if(req.type == 2) {
            status = EventReporter.STATUS_SUCCEEDED;
        }
        int way = EventReporter.WAY_DEFAULT;
        if(itemsCount==0) {
            way = EventReporter.WAY_CACHE;
        }
        EventReporter.getInstance().reportNewsRequest(channelId, way, status);
    }

    /**
     * Installs this provider as open and show listener only where none is set, so listeners
     * assigned elsewhere are kept; every item gets a new id from the device id, the current time
     * in milliseconds and the shared sequence, so items prepared in the same millisecond still
     * differ.
     */
    private void prepareItems(List<FeedData> items, boolean fromCache) {
        if (Collections.isEmpty(items)) {
            return;
        }

        for (FeedData item : items) {
            if (item.getOnOpenListener() == null) {
                item.setOnOpenListener(this);
            }
            if (item.getOnShowListener() == null) {
                item.setOnShowListener(this);
            }
            item.setId(DeviceUtils.getDeviceIdOrAndroidId(request.getContext())+System.currentTimeMillis()+(sequence++));
            item.setFromCache(fromCache);
        }
    }

    /**
     * Shared by every provider instance and only ever incremented, which keeps item ids from
     * repeating within the process.
     */
    public static int sequence = 0;

    /**
     * Passes url, title, id, source, showed flag and position to the request's show listener when
     * one is set; the event reporter only hears about items that did not come from the disk cache.
     */
    @Override
    public void onShow(Context c, View v, int position, FeedData item) {
        showCount++;
        OnNewsShowListener onNewsShowListener = request.getOnNewsShowListener();
        if (onNewsShowListener != null) {
            Bundle params = new Bundle();
            params.putString("url", item.getUrl());
            params.putString("title", item.getTitle());
            params.putString("id", item.getId());
            params.putString("source", item.getSource());
            params.putBoolean("showed", item.isShowed());
            params.putInt("pos", position);
            onNewsShowListener.onShow(params);
        }
        //event 非缓存上报
        if(!item.isFromCache()) {
            EventReporter.getInstance().reportNewsShow(channelId, item.getId());
        }
    }

    /**
     * When custom tabs are available the URL opens directly and the request's open listener is
     * never asked; otherwise that listener runs first and returning true stops the default
     * opening.
     */
    @Override
    public void onOpen(Context c, View v, FeedData item) {
        clickCount++;

        if (openCallback != null) {
            openCallback.onComplete();
        }

        OnNewsOpenListener onNewsOpenListener = request.getOnNewsOpenListener();
        boolean cancel = false;
        Bundle params = new Bundle();
        String url = item.getUrl();
        params.putString("url", url);
        params.putString("title", item.getTitle());
        params.putString("id", item.getId());
        params.putBoolean("auto_close", request.isBrowserAutoClose());
        params.putBoolean("custom_tab", request.isUseCustomTab());
        params.putBoolean("swipe_back", isSwipeBack());

        if (NewsOpenHelper.getInstance().isCustomTabsAvailable(c)) {
            NewsOpenHelper.getInstance().openUrl(c, params);
        } else {
            if (onNewsOpenListener != null) {
                cancel = onNewsOpenListener.onOpen(params);
            }
            if (!cancel) {
                NewsOpenHelper.getInstance().openUrl(c, params);
            }
        }
        //event 非缓存上报
        if(!item.isFromCache()) {
            EventReporter.getInstance().reportNewsClick(channelId, item.getId());
        }
    }

    /**
     * Stores the code and message on the request so notifyFailure can pass them to the caller's
     * listener.
     */
    private void handleFailure(String key, int code, String msg) {
        PendingRequest req = pendingRequests.get(key);

        if (req == null || destroyed) {
            return;
        }

        req.errorCode = code;
        req.errorMessage = msg;
        failRequest(req);
        activeCalls.remove(key);
    }

    /**
     * Removal must happen before notifying, because notifying recycles the request and resets
     * requestId to null, after which removeRequest could no longer find the map entry.
     */
    private void completeRequest(PendingRequest req) {
        removeRequest(req);
        req.notifySuccess();
    }

    private void failRequest(PendingRequest req) {
        removeRequest(req);
        req.notifyFailure();
    }

    /**
     * The remote load asks for the density-scaled full page size, not only the items still
     * missing; its callbacks check isAlive so results that arrive after destroy or after the
     * Context is collected are ignored.
     */
    private void loadRemote(String key) {
        PendingRequest req = pendingRequests.get(key);
        if (req == null || destroyed) {
            return;
        }
        Cancelable call = createCall(key, scaleByDensity(req.pageSize), req.type, req.channel, new OnRequestListener<T>() {
            @Override
            public void onResponse(T result) {
                Logger.logDebugWithTag("NewsFactory", "onLoadRemoteNews onResponse");
                if (isAlive()) {
                    handleResponse(key, result);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                Logger.logDebugWithTag("NewsFactory", "onLoadRemoteNews onFailure code=%d msg=%s", code, msg);
                if (isAlive()) {
                    handleFailure(key, code, msg);
                    //上报
                    int status = EventReporter.STATUS_FAILED;
                    if(req.type == 2) {
                        status = EventReporter.STATUS_SUCCEEDED;
                    }
                    int way = EventReporter.WAY_NETWORK;
                    // The way starts as network and only code -2 changes it to retry; every other
                    // code, positive or not, is reported as network.
                    if(code > 0 ){
                        way = EventReporter.WAY_NETWORK;
                    } else if(code == -2) {
                        way = EventReporter.WAY_RETRY;
                    }
                    EventReporter.getInstance().reportNewsRequest(channelId, way, status);
                }
            }
        });
        // A null call from createCall leaves nothing to cancel in destroy.
        if (call != null) {
            activeCalls.put(call.getTag(), call);
        }
    }

    /**
     * Synchronized on the provider, like requestFeed, so queue draining and dispatch for different
     * requests do not interleave; the key must still be pending when this runs.
     */
    private synchronized void fillAndDispatch(String key, boolean canLoadCached) {
        if(destroyed) {
            return;
        }
        PendingRequest pendingRequest = pendingRequests.get(key);
        int pageSize = pendingRequest.pageSize;

        List<FeedData> items = pendingRequest.items;

        if (canLoadCached) {
            Queue<FeedData> queue = getOrCreateQueue(pendingRequest.channel);
            FeedData item;
            // Stops as soon as the request holds pageSize items or the queue is empty, so surplus
            // items stay queued for later requests on the same channel.
            while ((item = queue.poll()) != null) {
                items.add(item);
                if (items.size() >= pageSize) {
                    break;
                }
            }
        }

        if (isReady(pendingRequest)) {
            completeRequest(pendingRequest);
        } else {
            loadRemote(key);
        }
        // Counted after dispatch, so when the response comes back isReady sees how many passes
        // have already run.
        pendingRequest.attempts++;
    }

    /**
     * With pageSize 10, the first pass finds 0 items and attempts 0, so it loads remotely and
     * attempts becomes 1; a response of 6 items is still short with attempts 1, so a second load
     * runs and attempts becomes 2; a second response of 0 items now completes the request with 6
     * items. A request with no listener never becomes ready.
     */
    protected boolean isReady(PendingRequest req) {
        boolean ready = false;
        if (Preconditions.checkNotNull(req.listener)) {
            // 满一页时才返回
            if (req.getItems().size() >= req.pageSize) {
                ready = true;
            }
            // 或者合并尝试次数大于1
            else if (req.attempts > 1) {
                ready = true;
            }
        }
        return ready;
    }

    /**
     * Returns the new request's id for a queue or remote load, or null when canLoadCached is true;
     * in that case only the disk cache is read, no network call is made and the type is not used.
     */
    public synchronized String requestFeed(int pageSize, int type, String channelId, boolean canLoadCached,
            OnRequestListener<List<FeedData>> listener) {
        String requestId = null;
        if (!canLoadCached) {
            PendingRequest req = newRequest(listener);
            req.pageSize = pageSize;
            req.type = type;
            req.channel = channelId;
            fillAndDispatch(req.requestId, canLoadPage(channelId, type));
            requestId = req.requestId;
        } else {
           loadFromCache(channelId, listener);
        }
        return requestId;
    }
    /**
     * Items from disk are marked fromCache, so their shows and opens are not reported; a disk
     * failure never reaches the listener, and when no files exist the listener is called at once
     * with an empty list.
     */
    private synchronized void loadFromCache(String channelId,OnRequestListener<List<FeedData>> listener) {
        diskCache.load(channelId, new OnRequestListener() {
            @Override
            public void onResponse(Object result) {
                deliverResult((List<FeedData>)result);
            }

            @Override
            public void onFailure(int code, String msg) {

            }

            public void deliverResult(List<FeedData> result) {
                prepareItems(result, true);
                listener.onResponse(result);
            }
        });
    }

    private void removeRequest(PendingRequest pendingRequest) {
        pendingRequests.remove(pendingRequest.getRequestId());
    }

    /**
     * Registers the request under its id before any dispatch, since fillAndDispatch and the remote
     * callbacks look it up by that key.
     */
    private PendingRequest newRequest(OnRequestListener<List<FeedData>> listener) {
        PendingRequest pr = PendingRequest.obtain();
        pr.listener = listener;
        pendingRequests.put(pr.requestId, pr);
        return pr;
    }

    public abstract String getFeedType();

    protected abstract Cancelable createCall(String key, int count, int type, String channelId,
            OnRequestListener<T> listener);

    protected abstract List<FeedData> parseResponse(T result);

    public abstract void bindItem(FeedData news);

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public Callback2 getOpenCallback() {
        return openCallback;
    }

    public NewsFeedProvider setOpenCallback(Callback2 openCallback) {
        this.openCallback = openCallback;
        return this;
    }

    /**
     * Reusable holder for one page request; obtain takes objects from a synchronized pool of up to
     * 10, and recycle returns them after the listener has been notified.
     */
    private static class PendingRequest
    {
        private static final Pools.SynchronizedPool<PendingRequest> pool = new Pools.SynchronizedPool<>(10);

        private String requestId;
        private int pageSize;
        private int errorCode;
        private OnRequestListener<List<FeedData>> listener;
        private int attempts;
        private List<FeedData> items;
        private String errorMessage;
        private String channel;
        /**
         * True once an object has come out of the pool; recycle releases only objects whose flag
         * is false, so an object taken from the pool is not released again.
         */
        private boolean pooled = false;
        private int type;

        /**
         * Static and shared by all requests; combined with the creation time it keeps ids distinct
         * within one millisecond.
         */
        private static int idSequence = 0;

        /**
         * The request id is the creation time in milliseconds and a sequence number, so requests
         * made in the same millisecond still get different ids.
         */
        PendingRequest() {
            requestId = System.currentTimeMillis() + "-" + (idSequence++);
            items = new ArrayList<>();
        }

        /**
         * Objects from pool.acquire() are reset and given a fresh id. Otherwise a new request is built.
         */
        public static PendingRequest obtain() {
            PendingRequest ret = pool.acquire();
            if (ret != null) {
                ret.reset();
                ret.pooled = true;
                ret.requestId = System.currentTimeMillis() + "-" + (idSequence++);
            } else {
                ret = new PendingRequest();
            }
            return ret;
        }

        /**
         * Leaves channel, type and pooled unchanged; obtain assigns a new requestId right after
         * reset, and requestFeed sets channel and type itself.
         */
        private void reset() {
            requestId = null;
            pageSize = 0;
            errorCode = 0;
            listener = null;
            attempts = 0;
            items.clear();
            errorMessage = null;
        }

        void recycle() {
            reset();

            if (!pooled) {
                pool.release(this);
            }
        }

        void notifySuccess() {
            if (listener != null) {
                listener.onResponse(items);
            }
            recycle();
        }

        void notifyFailure() {
            if (listener != null) {
                listener.onFailure(errorCode, errorMessage);
            }
            recycle();
        }

        public List<FeedData> getItems() {
            return items;
        }

        public String getRequestId() {
            return requestId;
        }
    }

    /**
     * Stores each channel's items as JSON files under cacheRoot, then com.dalrira.news.cache, then
     * subDir, then the channel id; each save writes a new file named by the current time in
     * milliseconds, and pruning keeps the maxFiles newest.
     */
    private static class DiskCache
    {
        private String cacheRoot;
        private String subDir;
        /**
         * Zero or less turns loading off: load then reports an empty list without touching the
         * disk.
         */
        private int maxItems = 0;
        private int maxFiles = 5;

        DiskCache(String cacheRoot, int maxItems, String subDir) {
            this.cacheRoot = cacheRoot;
            this.maxItems = maxItems;
            this.subDir = subDir;
        }

        /**
         * The result of mkdirs is ignored, so the directory is returned even if it could not be
         * created; listFiles then gives null and load reports an empty list.
         */
        private File getBaseDir() {
            File cacheFolder = new File(cacheRoot, "com.dalrira.news.cache");
            File dir = new File(cacheFolder.getAbsolutePath(), subDir);

            if (!dir.exists()) {
                if (dir.mkdirs()) {
                    // do nothing
                }
            }

            return dir;
        }

        private File getDir(String channelId) {
            File base = getBaseDir();
            File dir = null;

            if (base == null) {
                return null;
            }

            dir = new File(base.getAbsolutePath(), channelId);

            if (!dir.exists()) {
                if (dir.mkdirs()) {
                    // do nothing
                }
            }

            return dir;
        }

        /**
         * Missing or empty directories are answered synchronously on the calling thread; otherwise
         * the files are read in a TaskExecutor task and the callback is called from its
         * onPostExecute.
         */
        void load(String channelId, OnRequestListener<List<FeedData>> callback) {
            final List<FeedData> items = new ArrayList<>();

            if (maxItems <= 0) {
                callback.onResponse(items);
                return;
            }

            File dir = getDir(channelId);

            if (dir == null) {
                callback.onResponse(items);
                return;
            }

            File[] children = dir.listFiles();

            if (children == null) {
                callback.onResponse(items);
                return;
            }

            final List<File> fileList = Arrays.asList(children);

            if (fileList.isEmpty()) {
                callback.onResponse(items);
                return;
            }

            TaskExecutor.submit(new TaskExecutor.Task<List<FeedData>>() {
                @Override
                public void onPostExecute(List<FeedData> result) {
                    deliverResult(result);
                }

                @Override
                public List<FeedData> doInBackground() throws Exception {
                    return loadItems();
                }

                public void deliverResult(List<FeedData> result) {
                    super.onPostExecute(result);
                    callback.onResponse(result);
                }

                public List<FeedData> loadItems() {
                    // Orders files newest first: if f1 was modified at 2000 and f2 at 1000, the
                    // difference is -1000, so compare returns -1 and f1 comes first; taking the
                    // sign avoids turning a large long difference into an int.
                    java.util.Collections.sort(fileList, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareByNewest((File) o1, (File) o2);
                        }

                        public int compareByNewest(File f1, File f2) {
                            long diff = f2.lastModified()-f1.lastModified();
                            return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
                        }
                    });
                    // Whole files are read and the loop stops only after the file that reaches
                    // maxItems, so the result can exceed the limit: with maxItems 20 and 15 items
                    // per file, two files are read and 30 items returned.
                    int size = 0;
                    List<FeedData> list;
                    for (File file : fileList) {
                        list = readFile(file);
                        items.addAll(list);
                        size += list.size();
                        if (size >= maxItems) {
                            break;
                        }
                    }
                    return items;
                }
            });
        }

        /**
         * Only items with isSaveCache set are written; when the batch holds none of them, an empty
         * JSON list is still written as a new file and counts toward the maxFiles limit.
         */
        void save(String channelId, List<FeedData> items) {
            if (Collections.isEmpty(items)) {
                return;
            }

            final File dir = getDir(channelId);
            final List<FeedData> newsList;

            if (dir == null) {
                return;
            }

            {
                List<FeedData> saveList = new ArrayList<>();

                for (FeedData newsItem : items) {
                    if (!newsItem.isSaveCache()) {
                        continue;
                    }
                    saveList.add(newsItem);
                }
                newsList = saveList;
            }

            TaskExecutor.submit(new TaskExecutor.Task<Object>(false) {
                @Override
                public Object doInBackground() {
                    File cacheFile = new File(dir, String.valueOf(System.currentTimeMillis()));
                    // The Closer closes the writer in finally even if writing throws; an
                    // IOException is only printed, and pruning still runs afterwards.
                    Closer closer = new Closer();
                    try {
                        String json = JSONConverter.gsonConverter.toJson(newsList);
                        FileWriter fileWriter = new FileWriter(cacheFile);
                        BufferedWriter writer = new BufferedWriter(fileWriter);
                        closer.register(writer);
                        writer.write(json);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        closer.close();
                    }

                    // Remove the oldest files beyond the limit
                    File[] children = dir.listFiles();

                    if (children == null) {
                        return null;
                    }

                    List<File> remove = Arrays.asList(children);

                    if (remove.isEmpty()) {
                        return null;
                    }

                    if (remove.size() <= maxFiles) {
                        return null;
                    }

                    // Sorted oldest first, so the first size minus maxFiles entries are deleted:
                    // with 7 files and maxFiles 5, the 2 oldest go, and a failed delete is only
                    // logged.
                    java.util.Collections.sort(remove, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareByOldest((File) o1, (File) o2);
                        }

                        public int compareByOldest(File f1, File f2) {
                            long diff = f1.lastModified() - f2.lastModified();
                            return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
                        }
                    });

                    int removeCount = remove.size() - maxFiles;
                    for (int i = 0; i < removeCount; ++i) {
                        if (!remove.get(i).delete()) {
                            Logger.logDebugWithTag("NewsFactory", "CacheHandler remove cache file failed");
                        }
                    }
                    return null;
                }
            });
        }

        /**
         * Any exception while opening or parsing is swallowed, leaving feedList null, which is
         * passed to Options.opt with an empty list as the fallback so that load can add the result
         * directly.
         */
        private List<FeedData> readFile(File cacheFile) {
            Closer closer;
            List<FeedData> feedList = null;
            closer = new Closer();
            try {
                FileReader reader = closer.register(new FileReader(cacheFile));
                feedList = JSONConverter.gsonConverter.parseList(reader, FeedData.class);
            } catch (Exception e) {

            } finally {
                closer.close();;
            }
            return Options.opt(feedList, new ArrayList<FeedData>());
        }
    }
}
