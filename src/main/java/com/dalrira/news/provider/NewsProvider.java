/*
 * Runs one news-feed session built from a request. The constructor sets up logging, image loading,
 * event reporting and the trial period, then creates a config manager and a feed loader that draws
 * on it. It can also hook activity lifecycle callbacks, and ends by refreshing config and asking
 * for runtime permissions. Public calls forward to the loader while the destroyed flag is false;
 * afterwards they do nothing or return empty lists. Config changes reach the outside listener
 * through this object, which registers itself on the config manager, and destroy tears the loader,
 * config manager and shared helpers down once.
 */
package com.dalrira.news.provider;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.dalrira.news.NewsRequest;
import com.dalrira.news.cache.PageCache;
import com.dalrira.news.config.NewsConfigManager;
import com.dalrira.news.annotation.KeepSource;
import com.dalrira.news.common.OnRequestListener;
import com.dalrira.news.d.trial.NoviceManager;
import com.dalrira.news.feed.FeedFactory;
import com.dalrira.news.loader.FeedDataLoader;
import com.dalrira.news.model.EventKey;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.sdk.report.ConfigGate;
import com.dalrira.news.sdk.report.EventFacade;
import com.dalrira.news.sdk.report.ServerConfig;
import com.dalrira.news.service.NewsBrowserService;
import com.dalrira.news.utils.ActivityLifeCycleHelper;
import com.dalrira.news.utils.AndroidUtils;
import com.dalrira.news.utils.ApkDownloader;
import com.dalrira.news.utils.Collections;
import com.dalrira.news.utils.Environment;
import com.dalrira.news.utils.EventReporter;
import com.dalrira.news.utils.GcWatcher;
import com.dalrira.news.utils.ImageLoader;
import com.dalrira.news.utils.LangUtils;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.NewsOpenHelper;
import com.dalrira.news.utils.Preconditions;
import com.dalrira.news.utils.TaskExecutor;
import com.dalrira.news.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class NewsProvider implements NewsConfigManager.OnConfigListener {
    private static final String TAG = "NewsProvider";
    private NewsRequest newsRequest;
    private FeedDataLoader newsController;
    private NewsConfigManager.OnConfigListener listener;
    /**
     * Set only in destroy and never cleared; most public methods check it, so calls after teardown
     * fall through instead of reaching the loader that destroy nulls.
     */
    private boolean destroyed = false;
    private NewsConfigManager configManager;
    /**
     * The context given to the constructor is used for permission checks and lifecycle
     * attach/detach; other work uses the request's application context.
     */
    private Context context;

    public NewsProvider(NewsRequest request, Context context, NewsConfigManager.OnConfigListener listener) {
        log("instant NewsProvider");
        Preconditions.assertNotNull(request);
        this.context = context;
        this.destroyed = false;
        this.newsRequest = request;
        this.listener = listener;

        // These three steps read only the request, so they run before the config manager and
        // loader exist.
        dumpSdkEnv();
        initImageLoader();
        initServices();

        // The config manager must exist before the loader because the feed factory takes it;
        // registering this object routes its changes through onConfigChanged.
        configManager = new NewsConfigManager(newsRequest);
        configManager.setListener(this);
        this.newsController = new FeedDataLoader(newsRequest.getApplicationContext(),
                new FeedFactory(newsRequest, configManager));
        // With monitoring on, the activity drives the loader: create enters the page, start starts
        // and refreshes the loader, stop optionally drops image memory and stops the loader, and
        // detach leaves the page and unhooks the helper.
        if (request.isMonitorLifeCycle()) {
            ActivityLifeCycleHelper.attachToActivity(context, new ActivityLifeCycleHelper.LifeCycleListener() {
                @Override
                public void onAttached() {
                    log("LifeCycle %s", "onAttach");
                }

                @Override
                public void onCreated() {
                    log("LifeCycle %s", "onCreate");
                    onEnter();
                }

                @Override
                public void onStarted() {
                    log("LifeCycle %s", "onStart");
                    newsController.onStart();
                    // The loader is started before refresh, so every return to the started state
                    // reloads the feed.
                    newsController.refresh();
                }

                @Override
                public void onResumed() {
                    log("LifeCycle %s", "onResume");
                }

                @Override
                public void onPaused() {
                    log("LifeCycle %s", "onPause");
                }

                @Override
                public void onStopped() {
                    log("LifeCycle %s", "onStop");
                    if (newsRequest.isAutoClearMem()) {
                        clearMemoryCache();
                    }
                    // destroy() drops the loader before the helper's removal stops this listener.
                    if (newsController != null) {
                        newsController.onStop();
                    }
                }

                @Override
                public void onDestroyed() {
                    log("LifeCycle %s", "onDestroy");
                }

                @Override
                public void onDetached() {
                    log("LifeCycle %s", "onDetach");
                    onLeave();
                    // Unhooking here ends callbacks for this activity; destroy also detaches, so
                    // either path removes the hook.
                    ActivityLifeCycleHelper.detachFromActivity(context);
                }
            });
        }
        // refresh comes after setListener, so any change it reports already reaches
        // onConfigChanged.
        configManager.refresh();
        NewsOpenHelper.getInstance().bind(newsRequest.getApplicationContext());
        // Runs last, and its failures are caught inside, so it cannot abort construction.
        requestPermissions();
    }


    private static void log(String format, Object... args) {
        Logger.logDebugWithTag(TAG, format, args);
    }

    /**
     * Starts the GC watcher, then logs configuration, build, display metrics and the request
     * between two separator lines.
     */
    private void dumpSdkEnv() {
        log("dumpSDKEnv");
        GcWatcher.start();
        Resources res = newsRequest.getApplicationContext().getResources();
        Logger.logDebug("=======================================================================");
        Logger.logDebugWithTag("ENV", "android config = %s", Environment.getConfiguration(res));
        Logger.logDebugWithTag("ENV", "android build = %s", Environment.getBuild());
        Logger.logDebugWithTag("ENV", "android metrics = %s", Environment.getDisplayMetrics(res));
        Logger.logDebugWithTag("ENV", "request args = %s", newsRequest);
        Logger.logDebug("=======================================================================");
    }

    private void requestPermissions() {
        log("requestPermission");
        try {
            // Requested only when both the device and the app's target SDK are at API 23 (M) or
            // above; below that, manifest permissions are granted at install.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && newsRequest.getContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
                String permissions[] = {
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_SETTINGS,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.INTERNET
                };
                // Only permissions not yet granted are collected, so nothing is requested when all
                // six are already held.
                List<String> requestedPermissions = new ArrayList<>();
                for (String p : permissions) {
                    if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                        requestedPermissions.add(p);
                    }
                }
                if (requestedPermissions.size() > 0) {
                    String[] r = new String[requestedPermissions.size()];
                    requestedPermissions.toArray(r);
                    // Fails with a caught ClassCastException when the request context is not an Activity
                    ActivityCompat.requestPermissions((Activity) newsRequest.getContext(), r, 999);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initServices() {
        // The reporter is initialised before the common fields App, Channel and Mid are put; Mid
        // is the request's news mid parsed to an int.
        EventReporter.getInstance().init(newsRequest.getApplicationContext());
        EventReporter.getInstance().put("App", newsRequest.getApp());
        EventReporter.getInstance().put("Channel", newsRequest.getChannel());
        EventReporter.getInstance().put("Mid", LangUtils.parseInt(newsRequest.getNewsMid()));

        // The reporting library is configured on a new thread, so the constructor does not wait
        // for it.
        ThreadUtils.startThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = newsRequest.getApplicationContext();
                    // The abroad area switches the reporting servers. This and every other gate
                    // setting is applied before EventFacade.init runs.
                    if (newsRequest.getArea() == NewsRequest.NEWS_AREA_ABROAD) {
                        ServerConfig server = new ServerConfig(
                                "http://g.s.360.cn",
                                "http://gf.s.360.cn",
                                "http://gc.s.360.cn");
                        ConfigGate.applyServerConfig(server);
                    }
                    ConfigGate.logMessage(context, "YOUR_APP_KEY");
                    ConfigGate.setOfflineMode(true);
                    ConfigGate.setCrashReportEnabled(context, newsRequest.isDebug());
                    EventFacade.setTag(context, newsRequest.getChannel());
                    ConfigGate.setLongSetting(context, 212351L);
                    EventFacade.init(context);
                } catch (Exception e) {
                    // Any failure in this setup is printed and swallowed, so reporting can stay
                    // uninitialised without affecting the provider.
                    e.printStackTrace();
                }
            }
        });
    }

    private void initImageLoader() {
        // Logging is enabled only for debug requests; tags get a prefix.
        Logger.setTagPrefixed(true);
        Logger.setEnabled(newsRequest.isDebug());

        final ImageLoader.Builder builder = new ImageLoader.Builder()
                .setContext(newsRequest.getApplicationContext())
                .setWifiOnly(newsRequest.isLoadImageInWifiOnly())
                .setDiskCacheSize(newsRequest.getImageDiskCacheSize())
                .setMemCacheSize(newsRequest.getImageMemCacheSize());

        // The builder is filled on the calling thread and captured final; the singleton's init
        // runs in a background task.
        TaskExecutor.submit(new TaskExecutor.Task<Void>(false) {
            @Override
            public Void doInBackground() throws Exception {
                ImageLoader.getInstance().init(builder);
                return null;
            }
        });

        // -100 means no novice time was configured
        if (newsRequest.getNoviceTime() != -100) {
            NoviceManager.setTrialPeriod(newsRequest.getNoviceTime());
        }
    }

    /**
     * A request page size of 0 means use the configured size; any other value is passed to
     * getPageSizeOrDefault. For example, 0 gives configManager.getPageSize(), while 15 gives
     * getPageSizeOrDefault(15).
     */
    private int resolvePageSize() {
        int size;
        if (newsRequest.getNewsPageSize() == 0) {
            size = this.configManager.getPageSize();
        } else {
            size = this.configManager.getPageSizeOrDefault(newsRequest.getNewsPageSize());
        }

        return size;
    }

    /**
     * The resolved size is the total count and mode (1 refresh, 2 load more) is passed as given.
     * After destroy it returns without calling the listener, and the null check on the listener is
     * skipped.
     */
    @KeepSource
    public void loadNews(final int mode, final EventKey eventKey, final OnRequestListener<List<FeedData>> listener) {
        if (!destroyed) {
            Preconditions.assertNotNull("listener can not be null", listener);
            int totalCount = resolvePageSize();
            newsController.requestFeeds(totalCount, mode, eventKey, listener);
        }
    }

    /**
     * The caller supplies the count and the cacheOnly flag directly, so no page-size resolution
     * happens here.
     */
    @KeepSource
    public void loadNews(final int totalCount, final int mode, final EventKey eventKey, boolean cacheOnly, final OnRequestListener<List<FeedData>> listener) {
        if (!destroyed) {
            Preconditions.assertNotNull("listener can not be null", listener);
            newsController.requestFeeds(totalCount, mode, eventKey, cacheOnly, listener);
        }
    }

    /**
     * Same total as resolvePageSize, in mode 1 (refresh).
     */
    @KeepSource
    public void loadNews(boolean cacheOnly, final EventKey eventKey, final OnRequestListener<List<FeedData>> listener) {
        if (!destroyed) {
            Preconditions.assertNotNull("listener can not be null", listener);

            int totalCount;
            if (newsRequest.getNewsPageSize() == 0) {
                totalCount = this.configManager.getPageSize();
            } else {
                totalCount = this.configManager.getPageSizeOrDefault(newsRequest.getNewsPageSize());
            }

            newsController.requestFeeds(totalCount, 1, eventKey, cacheOnly, listener);
        }
    }

    /**
     * Change listeners added after destroy are dropped without notice.
     */
    public void addListener(FeedDataLoader.ChangeListener listener) {
        if (!destroyed) {
            newsController.addChangeListener(listener);
        }
    }

    public void removeListener(FeedDataLoader.ChangeListener listener) {
        if (!destroyed) {
            newsController.removeChangeListener(listener);
        }
    }

    public void addCallback(FeedDataLoader.TabListener callback) {
        if (!destroyed) {
            newsController.addTabListener(callback);
        }
    }

    /**
     * After destroy, a new empty list is returned each time rather than null, so callers need no
     * null check.
     */
    public List<FeedData> getCachedNews(EventKey eventKey) {
        return destroyed ? new ArrayList<FeedData>() : newsController.getFeedList(eventKey);
    }

    public List<EventKey> getChannels() {
        return destroyed ? new ArrayList<EventKey>() : newsController.getTabs();
    }

    public NewsConfigManager getConfigManager() {
        return this.configManager;
    }

    /**
     * Called by the config manager and forwarded only while alive and when an outside listener was
     * given; the constructor accepts a null listener.
     */
    @Override
    public void onConfigChanged() {
        log("onConfigChanged");
        if (!destroyed && listener != null) {
            listener.onConfigChanged();
        }
    }

    /**
     * Tells the loader the page was entered and starts the browser service with the enter action;
     * a failure to start the service is printed and ignored. The create callback calls this when
     * monitoring is on.
     */
    public void onEnter() {
        log("enter");
        if (!destroyed) {
            this.newsController.onPageEnter();
            try {
                Context context = newsRequest.getApplicationContext();
                Intent service = new Intent("com.dalrira.news.service.NewsBrowserService.ACTION_ENTER");
                service.setClass(context, NewsBrowserService.class);
                context.startService(service);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors onEnter: the loader is told the page was left and the service gets the leave action;
     * the detach callback calls it.
     */
    public void onLeave() {
        log("leave");
        if (!destroyed) {
            this.newsController.onPageLeave();
            try {
                Context context = newsRequest.getApplicationContext();
                Intent service = new Intent("com.dalrira.news.service.NewsBrowserService.ACTION_LEAVE");
                service.setClass(context, NewsBrowserService.class);
                context.startService(service);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The extra null check covers the loader field being cleared by destroy.
     */
    public void setKeyword(String keyword) {
        if (!destroyed && newsController != null) {
            newsController.loadCategory(keyword);
        }
    }

    /**
     * Only the image loader's memory cache is cleared; feed data held by the loader stays.
     */
    public void clearMemoryCache() {
        log("clearMemoryCache");
        ImageLoader.clearMemory();
    }

    /**
     * Being synchronized and guarded by the flag, teardown runs at most once even when called from
     * several threads. The loader first dispatches its cached feeds and is then dropped, and the
     * config manager is stopped. Process-wide helpers are then released, the lifecycle hook is
     * removed and the browser service gets the destroy action.
     */
    public synchronized void destroy() {
        log("destroy");
        if (!destroyed) {
            destroyed = true;
            if (newsController != null) {
                newsController.dispatchCachedFeeds();
                newsController = null;
            }
            if (configManager != null) {
                configManager.stop();
                configManager = null;
            }
            NewsOpenHelper.release();
            Logger.clearPool();
            TaskExecutor.shutdown();
            GcWatcher.destroy();

            // getInstance is reached only when an instance already exists, for both the image
            // loader and the downloader.
            if (ImageLoader.isInitialized()) {
                ImageLoader.getInstance().release();
            }
            if (ApkDownloader.hasInstance()) {
                ApkDownloader.getInstance().destroy();
            }
            AndroidUtils.fixInputMethodManagerLeak(newsRequest.getApplicationContext());
            ActivityLifeCycleHelper.detachFromActivity(context);
            EventReporter.release();
            PageCache.release();
            try {
                Context context = newsRequest.getApplicationContext();
                Intent service = new Intent("com.dalrira.news.service.NewsBrowserService.ACTION_DESTROY");
                service.setClass(context, NewsBrowserService.class);
                context.startService(service);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counts the entries whose isTypeNews is true; a list that Collections.isEmpty reports empty
     * gives 0. For example, news, a non-news item and news gives 2.
     */
    public static int countNewsItems(List<FeedData> list) {
        int count = 0;

        if (!Collections.isEmpty(list)) {
            for (int i = 0, n = list.size(); i < n; i++) {
                FeedData data = list.get(i);
                count += data.isTypeNews() ? 1 : 0;
            }
        }
        return count;
    }
}
