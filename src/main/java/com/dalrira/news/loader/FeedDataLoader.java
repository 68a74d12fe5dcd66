/*
 * Keeps per-category feed lists for the UI and fills them from the FeedFactory's current news
 * provider and ad factory. Both are re-read from the factory each time they are used: a switched
 * provider has its categories dropped from the cache and tab listeners told, and a switched ad
 * factory is destroyed. requestFeeds asks the provider for a page, copies it, and on the UI thread
 * merges ads into the category's cached list, trims it and notifies change listeners. getFeedList
 * must create a category's list first, or responses for it are dropped.
 */
package com.dalrira.news.loader;

import android.content.Context;
import android.text.format.DateUtils;

import com.dalrira.news.NewsRequest;
import com.dalrira.news.common.Callback2;
import com.dalrira.news.common.OnRequestListener;
import com.dalrira.news.config.NewsConfigManager;
import com.dalrira.news.feed.AdFactory;
import com.dalrira.news.feed.FeedFactory;
import com.dalrira.news.feed.NewsFeedProvider;
import com.dalrira.news.model.EventKey;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.Collections;
import com.dalrira.news.utils.EventReporter;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.ThreadHandler;
import com.dalrira.news.utils.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 加载数据模块
 */
public class FeedDataLoader implements Callback2 {
    private NewsConfigManager sourceConfig;
    private NewsRequest request;
    /**
     * Last provider seen; getNewsFactory compares it with the factory's current one to detect a
     * switch.
     */
    private NewsFeedProvider newsFactory;
    /**
     * Last ad factory seen; getAdFactory destroys it when the factory hands out a different one.
     */
    private AdFactory adFactory;
    private FeedFactory factoryProvider;

    /**
     * Tabs from the last fetch, the baseline that getNewsFactory compares a fresh fetch against.
     */
    private List<EventKey> tabs;

    /**
     * 分类数据变化监听器
     */
    private List<WeakReference<ChangeListener>> changeListeners = new ArrayList<>();
    /**
     * Held weakly, so a listener must be kept alive elsewhere or it stops receiving calls; cleared
     * references stay in the list.
     */
    private List<WeakReference<TabListener>> tabListeners = new ArrayList<>();

    /**
     * key = category
     */
    private final Map<String, List<FeedData>> feedCache = new HashMap<>();
    /**
     * key = category
     */
    private Map<String, Integer> pageCounts = new HashMap<>();

    public FeedDataLoader(Context ctx, FeedFactory factory) {
        factoryProvider = factory;
        sourceConfig = factory.getConfig();
        request = factory.getRequest();
        // Read once here; the trimming thresholds in onFeedsReceived use this copy.
        feedStoreSize = request.getFeedStoreSize();

        init();
    }

    /**
     * 是否已经触发广告加载，默认只触发一次
     */
    private boolean adLoadTriggered = false;
    /**
     * 刷新相关数据
     */
    private long lastRefreshTime;
    /**
     * 新闻数据的长度限制
     */
    private int feedStoreSize;
    /**
     * 刷新标签数据
     */
    private FeedData toolRefreshData;

    ///////////////////////////////////////////////////////////////////////////
    // 配置
    ///////////////////////////////////////////////////////////////////////////

    private void init() {
    }

    /**
     * The factory is re-read on every call because the provider may switch it. A replaced factory
     * is destroyed first. setOpenCallback(this) runs only while getOpenCallback() is null.
     */
    public AdFactory getAdFactory() {
        //ad factory can dynamic change.
        final AdFactory newFactory = factoryProvider.getAdFactory();
        if (adFactory != null && adFactory != newFactory) {
            releaseAdFactory(adFactory);
        }
        adFactory = newFactory;
        if (adFactory != null && adFactory.getOpenCallback() == null) {
            adFactory.setOpenCallback(this);
        }
        return adFactory;
    }


    public NewsFeedProvider getNewsFactory() {
        final NewsFeedProvider curNewsFactory = factoryProvider.getNewsFactory();
        // On a switch, the old provider's categories leave the cache and tabs are reloaded and
        // announced even if they match the old ones; with the same provider, tabs are refetched
        // and announced only when tabsDiffer reports a change.
        if (newsFactory != curNewsFactory) {
            logDebug("NewsFactory changed to %s", curNewsFactory);
            if (newsFactory != null) {
                removeCategoryCache(newsFactory);
            }
            newsFactory = curNewsFactory;
            if (newsFactory != null) {
                notifyTabChanged(newsFactory.getChannelId(), loadTabs(newsFactory));
            }
        }else if (newsFactory != null) {
            final String cid = newsFactory.getChannelId();
            final List<EventKey> newTabs = fetchTabs(newsFactory);
            final boolean tabChanged = tabsDiffer(newTabs, tabs);
            // Stored even when unchanged, so the next comparison uses the newest list.
            tabs = newTabs;
            if (tabChanged) {
                logDebug("NewsFactory tabChanged");
                notifyTabChanged(cid, newTabs);
            }
        }
        // A callback already set on the provider is kept; this loader is registered only when none
        // exists.
        if (newsFactory != null && newsFactory.getOpenCallback() == null) {
            newsFactory.setOpenCallback(this);
        }
        return newsFactory;
    }

    /**
     * Treats the lists as sets of equal size: order is ignored, so [a, b] against [b, a] gives
     * false, and only list2's items are looked up in list1, so [a, b] against [a, a] also gives
     * false.
     */
    private boolean tabsDiffer(List<EventKey> list1, List<EventKey> list2) {
        if (list1 == list2) {
            return false;
        }
        if (list1.size() == list2.size()) {
            for (EventKey key : list2) {
                if (!list1.contains(key)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public List<EventKey> getTabs() {
        final NewsFeedProvider f = getNewsFactory();
        // getNewsFactory may already have fetched and announced tabs; loadTabs fetches them again
        // and stores them.
        return f == null ? new ArrayList<EventKey>() : loadTabs(f);
    }

    private List<EventKey> loadTabs(NewsFeedProvider newsFactory) {
        tabs = fetchTabs(newsFactory);
        return tabs;
    }

    private List<EventKey> fetchTabs(NewsFeedProvider f) {
        String cat = f.getChannelId();
        List<EventKey> list = sourceConfig.getCategories(cat);
        // With no configured categories, the channel itself becomes the single tab, built from its
        // id and feed type.
        if (list.isEmpty()) {
            list.add(new EventKey(cat, f.getFeedType(), null));
        }
        return list;
    }


    ///////////////////////////////////////////////////////////////////////////
    // refresh events.include system refresh
    ///////////////////////////////////////////////////////////////////////////

    public void refresh() {
        logDebug("refresh");
        // A manual refresh shares the once-per-minute throttle with the callback path.
        onComplete();
    }

    @Override
    public void onComplete() {
        //防止多个分类频繁刷新
        long dur = TimeUtils.getTimeDurFrom(lastRefreshTime);
        // lastRefreshTime is stamped only when pruning runs, so calls skipped here do not extend
        // the one-minute window.
        if (dur < DateUtils.MINUTE_IN_MILLIS) {
            logDebug("refresh too frequently");
            return;
        }
        logDebug("onRefresh");
        this.lastRefreshTime = System.currentTimeMillis();
        // Expired items are removed in place from each category list, and a category is announced
        // only if something was removed from it.
        for (Map.Entry<String, List<FeedData>> pair : feedCache.entrySet()) {
            final String key = pair.getKey();
            List<FeedData> list = pair.getValue();
            boolean changed = false;
            for (Iterator<FeedData> iterator = list.iterator(); iterator.hasNext(); ) {
                final FeedData data = iterator.next();
                if (data.isExpired()) {
                    iterator.remove();
                    changed = true;
                }
            }
            if (changed) {
                logDebug("onRefresh data with cat:%s changed ,so notifyDataChanged", key);
                notifyDataChanged(key);
            }
        }
    }

    private void releaseAdFactory(AdFactory adFactory) {
        adFactory.onDestroy();
    }

    /**
     * 当newsFactory 切换时调用
     *
     * @param oldFactory
     */
    private void removeCategoryCache(NewsFeedProvider oldFactory) {
        try {
            synchronized (feedCache) {
                for (Iterator<Map.Entry<String, List<FeedData>>> iterator = feedCache.entrySet().iterator(); iterator.hasNext(); ) {
                    final Map.Entry<String, List<FeedData>> entry = iterator.next();
                    final String key = entry.getKey();
                    //会移除该分类的所有标签数据
                    if (key.startsWith(oldFactory.getChannelId() + "_")) {
                        iterator.remove();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 批量分发缓存数据
     */
    public void dispatchCachedFeeds() {
        // Hands every cached news item to bindItem and every ad to handleAd, empties each list,
        // then shuts down the provider and the ad factory and drops all change listeners; tab
        // listeners stay. An exception stops the remaining steps and is only printed.
        try {
            final NewsFeedProvider provider = getNewsFactory();
            final AdFactory adFactory = getAdFactory();
            synchronized (feedCache) {
                for (Map.Entry<String, List<FeedData>> pair : feedCache.entrySet()) {
                    final List<FeedData> value = pair.getValue();
                    for (FeedData data : value) {
                        if (data.isTypeNews() && provider != null) {
                            provider.bindItem(data);
                        }
                        if (data.isTypeAd() && adFactory != null) {
                            adFactory.handleAd(data);
                        }
                    }
                    // Keys remain, so later responses for these categories are still merged into
                    // the emptied lists.
                    value.clear();
                }
            }
            if (provider != null) {
                provider.destroy();
                provider.onPause();
            }
            if (adFactory != null) {
                adFactory.flushQueue();
                adFactory.onDestroy();
            }
            changeListeners.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // life cycle
    ///////////////////////////////////////////////////////////////////////////

    public void onPageEnter() {
        logDebug("enter");
        // The source reported is the config's mapping of the request's news source value.
        EventReporter.getInstance().reportNewsEnter(sourceConfig.getNewsSource(request.getNewsSource()));
    }

    public void onPageLeave() {
        logDebug("leave");
        EventReporter.getInstance().reportNewsLeave(sourceConfig.getNewsSource(request.getNewsSource()));
    }

    public void onStop() {
        logDebug("stop");
        // The getters run first and may swap in a new provider or ad factory before lifecycle
        // calls are forwarded; onStart does the same.
        final NewsFeedProvider provider = getNewsFactory();
        final AdFactory adFactory = getAdFactory();
        if (provider != null) {
            provider.onStop();
        }
        if (adFactory != null) {
            adFactory.onPause();
        }
    }

    public void onStart() {
        logDebug("start");
        final NewsFeedProvider provider = getNewsFactory();
        final AdFactory adFactory = getAdFactory();
        if (provider != null) {
            provider.onStart();
        }
        if (adFactory != null) {
            adFactory.onResume();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // data
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 请求数据
     *
     * @param pageSize
     * @param mode
     * @param eventKey
     * @param onRequestListener
     */
    public void requestFeeds(final int pageSize, final int mode, final EventKey eventKey, final OnRequestListener<List<FeedData>> onRequestListener) {
        // Same as the full overload with cacheOnly false.
        requestFeeds(pageSize, mode, eventKey, false, onRequestListener);
    }

    public void requestFeeds(final int pageSize, final int mode, final EventKey eventKey, boolean cacheOnly, final OnRequestListener<List<FeedData>> onRequestListener) {
        // With the news switch closed, the listener gets an empty list on the UI thread, and
        // neither ads nor the provider are touched.
        if (!sourceConfig.isNewsSwitchOpen()) {
            ThreadHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRequestListener.onResponse(new ArrayList<FeedData>());
                }
            });
            return;
        }
        // Runs before the provider request, and only once per loader.
        triggerAdLoad();
        final NewsFeedProvider newsFactory = getNewsFactory();
        if (newsFactory != null) {
            newsFactory.requestFeed(pageSize, mode, eventKey.getScenario(), cacheOnly, new OnRequestListener() {
                @SuppressWarnings("unchecked")
                @Override
                public void onResponse(Object obj) {
                    handleResponse((List<FeedData>) obj);
                }

                public void handleResponse(List<FeedData> list) {
                    logDebug("requestFeeds onResponse size=%d", Collections.getSize(list));
                    // Copied before posting to the UI thread, so the cache is built from the list
                    // as it stood at response time.
                    final List<FeedData> snapshot = new ArrayList<>();
                    snapshot.addAll(list);
                    ThreadHandler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onFeedsReceived(mode, eventKey, snapshot, onRequestListener);
                        }
                    });
                }

                @Override
                public void onFailure(final int code, final String msg) {
                    logDebug("requestFeeds onFailure code=%d,msg=%s", code, msg);
                    ThreadHandler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onRequestListener.onFailure(code, msg);
                        }
                    });
                }
            });
        } else {
            // Unlike the other outcomes, this failure is reported at once on the caller's thread,
            // with code 0.
            onRequestListener.onFailure(0, "no news factory");
        }
    }

    /**
     * 触发广告加载，每个实例生命周期内只触发一次AD加载
     */
    private void triggerAdLoad() {
        if (!adLoadTriggered) {
            // The flag is set before the factory check, so if no ad factory exists at the first
            // request, ads are never triggered later from here.
            adLoadTriggered = true;
            final AdFactory adFactory = getAdFactory();
            if (adFactory != null) {
                logDebug("triggerLoadAd");
                adFactory.triggerLoadAd();
            }
        }
    }

    /**
     * 在主线程
     *
     * @param mode
     * @param eventKey
     * @param passOnResponse
     * @param onRequestListener
     */
    private void onFeedsReceived(int mode, EventKey eventKey, List<FeedData> passOnResponse, OnRequestListener<List<FeedData>> onRequestListener) {
        logDebug("filterFeed onResponse size=%d", Collections.getSize(passOnResponse));

        // The list exists only if getFeedList created it; otherwise the response is dropped and
        // onRequestListener is never called.
        List<FeedData> feedList = feedCache.get(eventKey.getKey());
        //页面可能已经销毁，feedCache,adFactory 都是在destroy 的时候销毁
        if (feedList != null) {
            AdFactory adFactory = getAdFactory();
            List<FeedData> mergedFeeds = new ArrayList<>();
            //统一数据，合并广告
            //不修改原来的数据对象
            List<Integer> positions = sourceConfig.getAdPositions();
            mergedFeeds.addAll(passOnResponse);
            // Positions are 1-based slots in the merged list, applied in order, and each insert
            // shifts later items: with 10 news items and positions [3, 8], the first ad goes to
            // index 2 and the second to index 7. A position below 1 or past the current size is
            // skipped, as is a null from offerAd.
            for (int i = 0; i < positions.size(); i++) {
                Integer pos = positions.get(i);
                if (pos > 0 && pos <= mergedFeeds.size() && adFactory != null) {
                    FeedData adData = adFactory.offerAd();
                    if (adData != null) {
                        // Records the ad's ordinal among the configured positions, not its slot in
                        // the list.
                        adData.setPosition(i + 1);
                        mergedFeeds.add(pos - 1, adData);
                    }
                }
            }
            Integer pageCount = pageCounts.get(eventKey.getKey());
            if (pageCount == null) {
                pageCount = 0;
            }
            //mode 1: refresh, 2: load more
            if (pageCount == 0) {
                mode = 1;
            }
            synchronized (feedCache) {
                List<FeedData> dataList = feedCache.get(eventKey.getKey());
                int oldSize = dataList.size();
                int newSize;
                if (mode == 1) {
                    //refresh tool
                    if (!mergedFeeds.isEmpty() && pageCount > 0) {
                        if (toolRefreshData == null) {
                            toolRefreshData = FeedData.createToolRefreshData();
                        } else {
                            //插入顶部时需要移除重复的再插入
                            dataList.remove(toolRefreshData);
                        }
                        dataList.add(0, toolRefreshData);
                    }
                    dataList.addAll(0, mergedFeeds);
                    newSize = dataList.size();
                    // Trimming starts only past 1.5 times the store size and cuts back to the
                    // store size from the tail: with 20, a size of 31 drops 11 items, while a size
                    // of 30 keeps all.
                    if (newSize > feedStoreSize * 1.5) {
                        int removeSize = newSize - feedStoreSize;
                        Collections.removeLast(dataList, removeSize);
                    }
                    //数据可能不会改变
                    notifyDataChanged(eventKey.getKey());
                }
                if (mode == 2) {
                    dataList.addAll(mergedFeeds);
                    newSize = dataList.size();
                    // Here the oldest items at the head are cut: with store size 20, 25 cached
                    // plus 10 appended makes 35, so 15 are removed, and only that removal from
                    // offset 0 is reported, not the append.
                    if (newSize > feedStoreSize * 1.5) {
                        int removeSize = newSize - feedStoreSize;
                        Collections.removeFirst(dataList, removeSize);
                        notifyItemsRemoved(eventKey.getKey(), 0, removeSize);
                    } else {
                        notifyItemsAppended(eventKey.getKey(), oldSize, mergedFeeds.size());
                    }
                }
            }
            // Counted after every handled response, including empty ones and modes other than 1
            // and 2, which leave the list unchanged.
            pageCounts.put(eventKey.getKey(), pageCount + 1);
            logDebug("filterFeed do onResponse size=%d", Collections.getSize(passOnResponse));
            // The listener receives the response without the merged ads or the refresh marker;
            // only the cached list carries those.
            onRequestListener.onResponse(passOnResponse);
        }
    }


    /**
     * 获取页面所显示的数据列表
     *
     * @param eventKey
     * @return
     */
    public List<FeedData> getFeedList(EventKey eventKey) {
        String key = eventKey.getKey();
        // The list created here is the same object onFeedsReceived later changes, so callers can
        // display it directly and redraw on change notifications.
        List<FeedData> list = feedCache.get(key);
        if (list == null) {
            list = java.util.Collections.synchronizedList(new ArrayList<FeedData>());
            feedCache.put(key, list);
        }
        return list;
    }

    ///////////////////////////////////////////////////////////////////////////
    // notify change
    ///////////////////////////////////////////////////////////////////////////

    public void addTabListener(TabListener listener) {
        if (listener != null) {
            // No duplicate check; a listener added twice is notified twice, and addChangeListener
            // behaves the same way.
            tabListeners.add(new WeakReference<>(listener));
        }
    }

    public void removeChangeListener(ChangeListener changeListener) {
        if (changeListener != null) {
            Iterator<WeakReference<ChangeListener>> iterator = changeListeners.iterator();
            while (iterator.hasNext()) {
                final WeakReference<ChangeListener> ref = iterator.next();
                if (ref != null) {
                    final ChangeListener listener = ref.get();
                    // Compared by identity; references already cleared are left in the list.
                    if (listener != null && listener == changeListener) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    public void addChangeListener(ChangeListener listener) {
        if (listener != null) {
            changeListeners.add(new WeakReference<>(listener));
        }
    }

    private void notifyTabChanged(String channelId, List<EventKey> newTabs) {
        for (WeakReference<TabListener> ref : tabListeners) {
            TabListener listener = ref.get();
            if (listener != null) {
                listener.onTabChanged(channelId, newTabs);
            }
        }
    }

    /**
     * notify data changed
     *
     * @param cat
     */
    private void notifyDataChanged(String cat) {
        for (WeakReference<ChangeListener> ref : changeListeners) {
            ChangeListener listener = ref.get();
            if (listener != null) {
                listener.onDataChanged(cat);
            }
        }
    }

    private void notifyItemsAppended(String cat, int offset, int size) {
        for (WeakReference<ChangeListener> ref : changeListeners) {
            ChangeListener listener = ref.get();
            if (listener != null) {
                listener.onItemsAppended(cat, offset, size);
            }
        }
    }

    private void notifyItemsRemoved(String cat, int offset, int size) {
        for (WeakReference<ChangeListener> ref : changeListeners) {
            ChangeListener listener = ref.get();
            if (listener != null) {
                listener.onItemsRemoved(cat, offset, size);
            }
        }
    }

    /**
     * Offsets and sizes refer to the cached list: onItemsAppended gets the old size and the count
     * appended, and onItemsRemoved gets 0 and the count trimmed from the head.
     */
    public interface ChangeListener {
        void onDataChanged(String cat);

        void onItemsAppended(String cat, int offset, int size);

        void onItemsRemoved(String cat, int offset, int size);
    }

    /**
     * Receives the channel id and its full tab list after a provider switch or a detected tab
     * change.
     */
    public interface TabListener {
        void onTabChanged(String channelId, List<EventKey> tabs);
    }

    public void loadCategory(String category) {
        // Uses the stored provider without re-reading the factory, so it does nothing until
        // getNewsFactory has resolved one.
        if (newsFactory != null) {
            newsFactory.onChannelChanged(category);
        }
    }

    private static void logDebug(String fmt, Object... args) {
        Logger.logDebugWithTag("FeedDataLoader", fmt, args);
    }
}
