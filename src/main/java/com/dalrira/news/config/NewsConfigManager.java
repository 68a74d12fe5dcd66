/*
 * Serves news settings from a remote config center. Each value is first looked up in a memory
 * cache, then in SharedPreferences, and otherwise falls back to a caller default. fetchConfig
 * starts a worker thread with its own Looper, which sends the device filter through ConfigManager.
 * The result callback writes the news and category bundles into two preference files, clears the
 * matching memory caches and posts OnConfigListener.onConfigChanged to the main thread. Getters
 * check lastUpdateTime on each read and start a new fetch or dispatch once two hours have passed.
 * The updating flag stops two dispatches from overlapping.
 */
package com.dalrira.news.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dalrira.news.NewsRequest;
import com.dalrira.news.configcenter.ConfigListener;
import com.dalrira.news.configcenter.ConfigManager;
import com.dalrira.news.configcenter.RequestInfo;
import com.dalrira.news.model.EventKey;
import com.dalrira.news.utils.AndroidUtils;
import com.dalrira.news.utils.DeviceUtils;
import com.dalrira.news.utils.LangUtils;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.NetworkUtils;
import com.dalrira.news.utils.References;
import com.dalrira.news.utils.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class NewsConfigManager {
    private Context context;
    private SharedPreferences configPrefs;//config center cache
    private SharedPreferences catPrefs;//cat config cache
    private String channel;

    /**
     * config center
     */
    private ConfigManager configCenter;
    private RequestInfo requestInfo;

    /**
     * Holds parsed news values keyed by preference name, so repeated getter calls skip re-parsing.
     * saveNewsConfig clears it, and so does the callback when it gets a false result with error
     * 1004.
     */
    private Map<String, CacheEntry> configCache = new HashMap<>();
    /**
     * Holds parsed category lists, filled by getCatValue and cleared only by saveCatConfig.
     */
    private Map<String, CacheEntry> categoryCache = new HashMap<>();

    /**
     * Base time for isConfigExpired. It is set when a fetch starts, set to the stored update_time
     * when a fetch is skipped, and set again when the callback persists a result.
     */
    private long lastUpdateTime;

    private NewsRequest request;
    private OnConfigListener listener;
    private Logger logger;

    public NewsConfigManager(NewsRequest request) {
        this(request, null);
    }

    /**
     * Every listener notification is posted here, so onConfigChanged always runs on the main
     * thread, whichever thread produced the result.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by the fetch thread once its Looper is prepared; stop() quits it, which lets that
     * thread end.
     */
    private Looper workerLooper;

    /**
     * True from the moment a request is sent until the callback clears it. It is read by
     * updateConfig and written through the synchronized setUpdating.
     */
    private boolean updating = false;

    /**
     * Only reads values from the request and opens the two preference files; no network work
     * starts until fetchConfig or refresh is called.
     */
    public NewsConfigManager(NewsRequest request, OnConfigListener listener) {
        context = request.getApplicationContext();
        logger = Logger.obtain("ConfigCenter", false);
        configPrefs = context.getSharedPreferences("com.dalrira.news.prefer.CONFIG_CENTER", Context.MODE_PRIVATE);
        catPrefs = context.getSharedPreferences("com.dalrira.news.prefer.NEWS_CAT", Context.MODE_PRIVATE);
        channel = request.getChannel();
        this.request = request;
        this.listener = listener;
    }

    public void refresh() {
        fetchConfig(true);
    }

    /**
     * When checkDuration is true, a fetch is skipped if the persisted update_time is less than two
     * hours (7200000 ms) old. For example, a stored time one hour old gives dur 3600000, so the
     * listener gets the cached config and no request is made. Math.abs makes the result
     * independent of the sign of the duration.
     */
    public void fetchConfig(boolean checkDuration) {
        if (checkDuration) {
            long updateTime = configPrefs.getLong("update_time", 0);
            long dur = Math.abs(TimeUtils.getTimeDurFrom(updateTime));
            if (dur < 7200000L) {
                //do not fetch config when not change in two hours
                if (listener != null) {
                    //do not fetch config again, but still notify the listener with the cached config
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConfigChanged();
                        }
                    });
                }
                // Syncing the field with the persisted time keeps getters from treating the config
                // as expired and refetching at once.
                this.lastUpdateTime =updateTime;
                logger.logDebugTagged("config not expired,will not update");
                return;
            }
        }
           // The thread prepares a Looper before requesting and then loops. It stays alive after
           // requestConfig returns and ends only when stop() quits workerLooper.
           Thread fetchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    workerLooper = Looper.myLooper();
                    requestConfig(context);
                    Looper.loop();
                }
            });

            // Throwables on the fetch thread are swallowed here instead of reaching the default
            // handler, so a failed fetch only leaves the cached values in place.
            fetchThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    //do nothing
                }
            });

        //worker thread will request config and notify config changed
        fetchThread.start();
        // Stamped when the fetch is dispatched rather than when it completes, so getters called
        // during the request do not see the config as expired and start another fetch.
        this.lastUpdateTime = System.currentTimeMillis();
    }


    /**
     * The Exception catch also covers a workerLooper that is still null because no fetch thread
     * ran. ConfigManager.destroy() is skipped whenever quit throws.
     */
    public void stop() {
        logger.recycle();
        try {
            workerLooper.quit();
            ConfigManager.destroy();
        }catch (Exception e){
            //ignore
        }
    }

    public NewsConfigManager setListener(OnConfigListener listener) {
        this.listener = listener;
        return this;
    }


    /**
     * Runs on the fetch thread. It builds one filter Bundle holding device info plus channel,
     * area, package and mid, then registers it under both request names. The shared ConfigManager
     * instance and requestInfo are kept so updateConfig can later re-dispatch without rebuilding
     * the filter.
     */
    private void requestConfig(Context context) {
        configCenter = ConfigManager.getInstance(context);
        configCenter.setDebug(Logger.logEnabled);
        requestInfo = new RequestInfo();
        requestInfo.setAppId("NewsSDKAbroad");
        requestInfo.setVersion("2.0.1");
        requestInfo.setEnabled(true);
        Bundle filter = new Bundle();
        String app = request.getApp();
        if (TextUtils.isEmpty(app)) {
            app = context.getPackageName();
        }
        int area = request.getArea();
        // An area of 0 is sent as 2; any other value is sent unchanged.
        area = area == 0 ? 2 : area;
        fillDeviceInfo(filter);
        putParam(filter, "channel", channel);//channel name
        putParam(filter, "area", area);
        putParam(filter, "package", app);
        putParam(filter, "mid", request.getNewsMid());
        logger.logDebugTagged("RequestInfo filter=%s", Logger.bundleToString(filter));
        requestInfo.addRequest("getNewsConfig", filter);
        requestInfo.addRequest("getNewsTabConfig", filter);
        // Set before fetchConfig so that updateConfig, triggered by a getter while this request is
        // running, does not dispatch a second one.
        updating = true;
        configCenter.fetchConfig(requestInfo, new ConfigCallback(this) {
            @Override
            public void onConfigChanged(Bundle output) {
                // The callback holds the manager only through a WeakReference. If the manager has
                // been collected, the result is dropped and no listener is called.
                NewsConfigManager configManager = References.get(owner);
                //current request finished, new request can be dispatched
                if (configManager != null) {
                    configManager.setUpdating(false);
                    final OnConfigListener l = configManager.listener;
                    if (output != null) {
                        boolean result = output.getBoolean("result");
                        int error = output.getInt("error");
                        logger.logDebugTagged("ConfigManager onConfigChanged result= %s, error= %d, bundle =%s",
                             result, error, Logger.bundleToString(output));

                        // Category data is saved whenever present, whatever the result flag; only
                        // the first Bundle in the data array is used.
                        Bundle catOutput = (Bundle) output.get("getNewsTabConfig");
                        if (catOutput != null) {
                            Bundle data[] = (Bundle[]) catOutput.get("data");
                            if (data != null && data.length > 0 && data[0] != null) {
                                configManager.saveCatConfig(data[0]);
                            }
                        }
                        // A false result with error 1004 wipes every cached and persisted news
                        // value, so getters return their defaults. update_time is rewritten after
                        // the clear, so the next two hours skip refetching.
                        if(!result && error == 1004 ){
                            synchronized (configManager) {
                                configCache.clear();
                                configPrefs.edit().clear().apply();
                            }
                            lastUpdateTime = System.currentTimeMillis();
                            configPrefs.edit().putLong("update_time", lastUpdateTime).apply();
                        }else if(result){
                            Bundle newsOutput = (Bundle) output.get("getNewsConfig");
                            if(newsOutput != null){
                                //clear saved config
                                Bundle data[] = (Bundle[]) newsOutput.get("data");
                                if (data != null && data.length > 0 && data[0] != null) {
                                    configManager.saveNewsConfig(data[0]);
                                }
                            }
                            lastUpdateTime = System.currentTimeMillis();
                            configPrefs.edit().putLong("update_time", lastUpdateTime).apply();
                        }
                    }
                    // The listener captured earlier is notified on every callback, including a
                    // null output or an error, so callers can re-read values either way.
                    if (l != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                l.onConfigChanged();
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * Any exception stops filling partway through, and the request is then sent with only the keys
     * put so far.
     */
    private void fillDeviceInfo(Bundle filter) {
        try {
            putParam(filter, "android_ver", String.valueOf(Build.VERSION.SDK_INT));
            putParam(filter, "sdk_ver", String.valueOf(29));
            putParam(filter, "app_ver", String.valueOf(AndroidUtils.getVersionCode(context)));
            int width = Resources.getSystem().getDisplayMetrics().widthPixels;
            putParam(filter, "width", String.valueOf(width));
            int height = Resources.getSystem().getDisplayMetrics().heightPixels;
            putParam(filter, "height", String.valueOf(height));
            int dpi = Resources.getSystem().getDisplayMetrics().densityDpi;
            putParam(filter, "dpi", String.valueOf(dpi));
            long nowTime = System.currentTimeMillis();
            // Sent in seconds: 12345678 ms becomes "12345".
            putParam(filter, "ts", String.valueOf(nowTime / 1000));
            putParam(filter, "model", Build.MODEL);
            putParam(filter, "m2", DeviceUtils.getM2(context));
            putParam(filter, "lan", Locale.getDefault().getLanguage());
            putParam(filter, "network", NetworkUtils.getNetworkType(context));
            putParam(filter, "brand", Build.BRAND);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every value is stored as a string, and null becomes "", so the filter never holds a null
     * entry.
     */
    private void putParam(Bundle filter, String key, Object value) {
        filter.putString(key, value == null ? "" : String.valueOf(value));
    }

    private synchronized void setUpdating(boolean updating){
        this.updating  = updating;
    }

    /**
     * Called from getters that hold the instance lock. Before the first request, configCenter is
     * null, so a full fetch starts without the duration check. Afterwards the stored requestInfo
     * is re-dispatched, unless a request is already running.
     */
    private void updateConfig() {
        logger.logDebugTagged("updateConfig");
        if(configCenter == null){
            fetchConfig(false);
        }else if(!updating){
            setUpdating(true);
            configCenter.dispatchConfig(requestInfo);
        }
    }

    /**
     * The config counts as expired once at least 7200000 ms lie between now and lastUpdateTime; at
     * exactly two hours it is already expired.
     */
    private boolean isConfigExpired(){
        return Math.abs(TimeUtils.getTimeDurFrom(lastUpdateTime)) >= 7200000L;
    }

    /**
     * switches
     */

    public boolean isNewsSwitchOpen() {
        boolean newsSwitch;
        //ignore config
        if (request.isIgnoreConfig()) {
            newsSwitch = true;
        } else {
            newsSwitch = getConfigValue("news_switch", true, new ConfigParser<Boolean>() {
                @Override
                public Boolean parse(String value) {
                    return LangUtils.parseBoolean(value, true);
                }
            });
            logger.logDebugTagged("isNewsSwitchOpen =%s", newsSwitch);
        }
        return newsSwitch;
    }

    public boolean isAdSwitchOpen() {
        boolean adSwitch;
        if (request.isIgnoreConfig()) {
            adSwitch = true;
        } else {
            adSwitch = getConfigValue("ad_switch", true, new ConfigParser<Boolean>() {
                @Override
                public Boolean parse(String value) {
                    return LangUtils.parseBoolean(value, true);
                }
            });
            logger.logDebugTagged("isAdSwitchOpen =%s",adSwitch);
        }
        return adSwitch;
    }

    public int getPageSize() {
        int defaultSize = 10;
        return getPageSizeOrDefault(defaultSize);
    }

    /**
     * Values that parse to zero, a negative number or a non-number fall back to the caller
     * default. "0" and "abc" both give defaultValue, which also covers the "-1" that
     * saveNewsConfig stores when page_size is missing.
     */
    public int getPageSizeOrDefault(int defaultValue) {
        final int pageSize;
        if (request.isIgnoreConfig()) {
            pageSize = defaultValue;
        } else {
            final int defaultSize = defaultValue;
            pageSize = getConfigValue("page_size",
                    defaultValue, new ConfigParser<Integer>() {
                        @Override
                        public Integer parse(String value) {
                            int pageSize = LangUtils.parseInt(value, -1);
                            return pageSize <= 0 ? defaultSize : pageSize;
                        }
                    });
            logger.logDebugTagged("getNewsPageSize =%s", pageSize);
        }
        return pageSize;
    }

    /**
     * The default is a single ad at position 6. A stored "3,x,0,9" parses to [3, 9], and a string
     * with no positive entries yields an empty list rather than the default.
     */
    public List<Integer> getAdPositions() {
        List<Integer> positions = new ArrayList<>();
        positions.add(6);
        final List<Integer> defPositions = positions;
        if (request.isIgnoreConfig()) {
            positions = defPositions;
        } else {
            positions = getConfigValue("ad_position", positions, new ConfigParser<List<Integer>>() {
                @Override
                public List<Integer> parse(String value) {
                    List<Integer> positions = new ArrayList<>();
                    String positionArray[] = value.split(",");
                    for (String pos : positionArray) {
                        int position = LangUtils.parseInt(pos, -1);
                        if (position > 0) {
                            positions.add(position);
                        }
                    }
                    return positions;
                }
            });
            logger.logDebugTagged("getAdPosition positions = %s", positions);
        }
        return positions;
    }


    public String getNewsSource(String defaultSource) {
        String source;
        if (request.isIgnoreConfig()) {
            source = defaultSource;
        } else {
            source = getConfigValue("news_source",
                    defaultSource, new ConfigParser<String>() {
                        @Override
                        public String parse(String value) {
                            // The stored string is returned as is; an empty string never reaches
                            // this parser because getConfigValue treats it as missing.
                            return value;
                        }
                    });
            logger.logDebugTagged("getNewsSource =%s", source);
        }
        return source;
    }

    public int getRefreshInterval(int defaultValue) {
        int interval;
        if (request.isIgnoreConfig()) {
            interval = defaultValue;
        } else {
            final int defaultInterval = defaultValue;
            interval = getConfigValue("refresh_interval",
                    defaultValue, new ConfigParser<Integer>() {
                        @Override
                        public Integer parse(String value) {
                            int interval = LangUtils.parseInt(value,-1);
                            return interval <= 0 ? defaultInterval : interval;
                        }
                    });
            logger.logDebugTagged("getNewsRefreshInterval =%s", interval);
        }
        return interval;
    }

    public boolean isSwipeBack(boolean defaultValue){
        boolean swipeBack ;
        if(request.isIgnoreConfig()){
            swipeBack = defaultValue;
        }else{
            swipeBack = getConfigValue("swipe_back",
                    defaultValue,new ConfigParser<Boolean>() {
                        @Override
                        public Boolean parse(String value) {
                            // An unparsable stored value becomes false here, while the caller
                            // default applies only when the key is missing or empty.
                            return LangUtils.parseBoolean(value,false);
                        }
                    });
            logger.logDebugTagged("isNewsSwipeBack =%s",swipeBack);
        }
        return swipeBack;

    }

    /**
     * Overwrites both the preference and the memory cache, so the next getNewsSource returns this
     * value. A later saveNewsConfig clears it if the server sends no news_source.
     */
    public synchronized String updateNewsSource(String source) {
        configPrefs.edit().putString("news_source", source).apply();
        configCache.put(
                "news_source", new CacheEntry().setValue(source).setKey("news_source")
        );
        logger.logDebugTagged("updateNewsSource =%s", source);
        return source;
    }


    /**
     * The stored value is a JSON array of strings. Each string is split on "-" and kept only when
     * it has exactly two parts, so "a-b" becomes EventKey(key, "a", "b") while "a-b-c" is skipped.
     * A parse failure keeps the entries collected before it.
     */
    public List<EventKey> getCategories(final String key) {
        if (request.isIgnoreConfig()) {
            return new ArrayList<EventKey>();
        }
        List<EventKey> categories = getCatValue(key, null, new ConfigParser<List<EventKey>>() {
            @Override
            public List<EventKey> parse(String value) {
                List<EventKey> categories = new ArrayList<>();
                try {
                    JSONArray array = new JSONArray(value);
                    int count = array.length();
                    for (int i = 0; i < count; i++) {
                        String catKv[] = array.optString(i).split("-");
                        if (catKv.length == 2) {
                            categories.add(new EventKey(key, catKv[0], catKv[1]));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return categories;
            }
        });
        // A null from getCatValue, meaning no stored entry, is turned into an empty list, so
        // callers never receive null.
        return categories == null ? new ArrayList<EventKey>() : categories;
    }

    /**
     * Writes every value as a string so the getters can parse all keys the same way. Missing
     * booleans are stored as true for the two switches and false for swipe_back, and missing ints
     * are stored as "-1". ad_position and news_source are written only when present; clearing the
     * editor first drops any older values.
     */
    private synchronized void saveNewsConfig(Bundle bundle) {
        configCache.clear();
        SharedPreferences.Editor editor = configPrefs.edit();
        editor.clear();
        String adPosition = bundle.getString("ad_position", null);
        String newsSource = bundle.getString("news_source", null);
        Boolean adSwitch = bundle.getBoolean("ad_switch", true);
        boolean newsSwitch = bundle.getBoolean("news_switch", true);
        boolean swipeBack = bundle.getBoolean("swipe_back", false);
        int pageSize = bundle.getInt("page_size", -1);
        int refreshInterval = bundle.getInt("refresh_interval", -1);

        if (adPosition != null) {
            editor.putString("ad_position", adPosition);
        }

        if (newsSource != null) {
            editor.putString("news_source", newsSource);
        }
        editor.putString("ad_switch", String.valueOf(adSwitch));
        editor.putString("news_switch", String.valueOf(newsSwitch));
        editor.putString("page_size", String.valueOf(pageSize));
        editor.putString("refresh_interval", String.valueOf(refreshInterval));
        editor.putString("swipe_back", String.valueOf(swipeBack));
        editor.apply();

        // The two switches are logged at error level when they turn off, so the change stays
        // visible when debug logging is off.
        if(!adSwitch){
            logger.logErrorTagged("ad switch to false");
        }
        if(!newsSwitch){
            logger.logErrorTagged("news switch to false");
        }

        logger.logDebugTagged("saveNewsConfig config=%s", bundle);
    }

    /**
     * Replaces all category data. A String[] is converted to a JSON array string, the format
     * getCategories parses, and other supported types are stored natively.
     */
    private synchronized void saveCatConfig(Bundle bundle) {
        categoryCache.clear();
        logger.logDebugTagged("save cat config config=%s", bundle);
        SharedPreferences.Editor editor = catPrefs.edit();
        //clear previous cat config
        editor.clear();
        try {
            for (String key : bundle.keySet()) {
                Object obj = bundle.get(key);
                if (obj instanceof String) {
                    editor.putString(key, (String) obj);
                } else if (obj instanceof Long) {
                    editor.putLong(key, (Long) obj);
                } else if (obj instanceof Integer) {
                    editor.putInt(key, (Integer) obj);
                } else if (obj instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) obj);
                } else if (obj instanceof Float) {
                    editor.putFloat(key, (Float) obj);
                } else if (obj instanceof Set) {
                    editor.putStringSet(key, (Set<String>) obj);
                } else if (obj instanceof String[]) {
                    JSONArray array = new JSONArray();
                    String items[] = (String[]) obj;
                    for (String item : items) {
                        array.put(item);
                    }
                    editor.putString(key, array.toString());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The editor is applied in finally, so the keys written before an exception still
            // persist, along with the clear.
            editor.apply();
        }
    }



    /**
     * Lookup order is memory cache, then preference string, then defaultValue. The default itself
     * is cached, so later calls for the same key return the first call's result, whatever default
     * they pass, until the cache is cleared. It may first trigger updateConfig, but that only
     * starts a request, and this call still returns the current values.
     */
    private synchronized <T> T getConfigValue(String key, T defaultValue, ConfigParser<T> parser) {
        if(isConfigExpired()){
            updateConfig();
        }
        CacheEntry entry = configCache.get(key);
        if (entry != null) {
            // Unchecked cast: every caller of a given key must use the same value type.
            defaultValue = (T) entry.value;
        } else {
            String config = configPrefs.getString(key, null);
            if (!TextUtils.isEmpty(config)) {
                defaultValue = parser.parse(config);
            }
            entry = new CacheEntry().setKey(key).setValue(defaultValue);
            configCache.put(key, entry);
        }

        return defaultValue;
    }

    /**
     * Mirrors getConfigValue but reads the category cache and preference file; expiry is still
     * judged by the shared lastUpdateTime.
     */
    private synchronized <T> T getCatValue(String key, T defaultValue, ConfigParser<T> parser) {
        if(isConfigExpired()){
            updateConfig();
        }
        CacheEntry entry = categoryCache.get(key);
        if (entry != null) {
            defaultValue = (T) entry.value;
        } else {
            String config = catPrefs.getString(key, null);
            if (!TextUtils.isEmpty(config)) {
                defaultValue = parser.parse(config);
            }
            entry = new CacheEntry().setKey(key).setValue(defaultValue);
            categoryCache.put(key, entry);
        }

        return defaultValue;
    }


    /**
     * Converts a stored preference string into the typed value each getter caches.
     */
    private interface ConfigParser<T> {
        T parse(String value);
    }


    /**
     * The value may be the parsed config or the caller default; the key is kept alongside it.
     */
    private static class CacheEntry {
        String key;
        Object value;

        CacheEntry setKey(String key) {
            this.key = key;
            return this;
        }

        CacheEntry setValue(Object value) {
            this.value = value;
            return this;
        }
    }

    /**
     * Holds the manager weakly, so a pending ConfigManager request does not keep it reachable.
     */
    private static abstract class ConfigCallback extends ConfigListener {
        WeakReference<NewsConfigManager> owner;

        ConfigCallback(NewsConfigManager configManager) {
            owner = new WeakReference<>(configManager);
        }
    }

    /**
     * Always invoked through mainHandler, whether the config was refetched, served from cache, or
     * failed.
     */
    public interface OnConfigListener {
        void onConfigChanged();
    }

}
