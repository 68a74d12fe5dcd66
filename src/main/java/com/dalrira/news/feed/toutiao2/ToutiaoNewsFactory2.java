/*
 * Loads the second headline feed, which needs a key before every page request. createCall resets
 * the retry count and calls fetchKeyAndLoad, which gets a key from ToutiaoKeyManager and then
 * calls loadPage. loadPage first checks whether the refresh interval has passed; if so it clears
 * page numbers, sessions and this channel's queues. It then posts the pool request with the common
 * device parameters and the category's session keys. On success it passes the body to the listener
 * and stores the returned endkey and newkey for the next page. An empty stat 0 page counts as a
 * rejected key: the key is marked expired and the chain repeats, at most three attempts per
 * request.
 */
package com.dalrira.news.feed.toutiao2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.dalrira.news.NewsRequest;
import com.dalrira.news.cache.PageCache;
import com.dalrira.news.cache.UidKeeper;
import com.dalrira.news.common.OnRequestListener;
import com.dalrira.news.config.NewsConfigManager;
import com.dalrira.news.feed.NewsFeedProvider;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.AndroidUtils;
import com.dalrira.news.utils.CodecUtils;
import com.dalrira.news.utils.Collections;
import com.dalrira.news.utils.DeviceUtils;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.common.Cancelable;
import com.dalrira.news.utils.common.LocationHelper;
import com.dalrira.news.utils.TimeUtils;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 头条数据适配
 */

public class ToutiaoNewsFactory2 extends NewsFeedProvider<ToutiaoNews> {

    private Context context;
    private NewsRequest request;
    private NewsConfigManager config;

    private ToutiaoPoolApi api;
    private ToutiaoKeyManager keyManager;
    /**
     * Device and app parameters sent with every pool request, filled once by addCommonParams.
     */
    private Map<String, String> commonParams = new HashMap<>();

    /**
     * Holds startKey and newKey per category. clearCache empties it.
     */
    private SessionHelper sessions = new SessionHelper();
    /**
     * Time of the last reset, compared against the refresh interval in loadPage.
     */
    private long lastRefreshTime;
    /**
     * Counts key-and-load attempts for the current request. It is one field, so all categories
     * share it.
     */
    private int retryCount = 0;

    public ToutiaoNewsFactory2(Context context, NewsConfigManager config, NewsRequest request) {
        super(context, "dftoutiao2", request);
        this.context = context;
        this.request = request;
        this.config = config;

        // initApi has to run here: it sets api and keyManager and fills commonParams before any
        // request.
        initApi();
    }

    @Override
    public float getScale() {
        return 2.0f;
    }

    @Override
    public boolean isSwipeBack() {
        return config.isSwipeBack(true);
    }

    @Override
    protected boolean canLoadPage(String category, int opType) {
        boolean shouldUseCache = true;

        // 下拉刷新时，先不使用缓存
        if (opType == 1) {
            // opType 1 returns false and every other opType returns true.
            shouldUseCache = false;
            logDebug("shouldUseCache op= REFRESH_DOWN so don't use cache");
        }

        return shouldUseCache;
    }

    @Override
    public String toString() {
        return "ToutiaoNewsFactory2@" + hashCode();
    }

    protected void initApi() {
        String qid = request.getStringExtra("toutiao_qid");
        String typeid = request.getStringExtra("toutiao_typeid");
        // qid and typeId are static in ToutiaoConfig, so values from this request reach every
        // other reader in the process. typeId falls back to qid when no typeid extra is given.
        // This runs before addCommonParams, which reads both.
        if (!TextUtils.isEmpty(qid)) {
            ToutiaoConfig.qid = qid;
            if (TextUtils.isEmpty(typeid)) {
                ToutiaoConfig.typeId = qid;
            } else {
                ToutiaoConfig.typeId = typeid;
            }
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (Logger.logEnabled) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    Logger.logDebugWithTag("OkHttp", message);
                }
            });
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(logging);
        }

        OkHttpClient client = builder.build();

        // Retrofit tries converters in order. Scalars therefore handles fetchUrl's String, and
        // Gson handles ToutiaoNews.
        api = new Retrofit.Builder()
                .baseUrl(ToutiaoConfig.baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create()) // 取key接口返回String
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
                .create(ToutiaoPoolApi.class);

        // The key manager shares this api instance, so key fetches go through the same OkHttp
        // client.
        keyManager = ToutiaoKeyManager.create(context, api);

        addCommonParams();
    }

    private void addCommonParams() {
        putParam("appver", AndroidUtils.getVersionCode(context));
        putParam("apptypeid", ToutiaoConfig.typeId);
        putParam("qid", ToutiaoConfig.qid);
        // Sends the MD5 of the device or Android ID rather than the raw identifier.
        putParam("ime", CodecUtils.MD5(DeviceUtils.getDeviceIdOrAndroidId(context)));
    }

    private void putParam(String key, Object value) {
        // Every value is stored as text, so a null value becomes "null".
        commonParams.put(key, String.valueOf(value));
    }

    @Override
    protected List<FeedData> parseResponse(ToutiaoNews toutiao) {
        // This feed's items come from getData.
        List<ToutiaoNews.News> items = toutiao.getData();

        List<FeedData> list = new ArrayList<>();
        if (items == null) {
            return list;
        }
        FeedData feedData = null;
        for (ToutiaoNews.News news : items) {
            try {
                // Passing the whole body lets the origin include the category that loadPage set on
                // it.
                feedData = buildFeedData(toutiao, news);
                if (feedData != null) {
                    list.add(feedData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    // 缓存的数据不再回调监听
    @Override
    public void bindItem(FeedData data) {
        data.setFromCache(true);
        data.setOnOpenListener(null);
        data.setOnShowListener(null);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onOpen(Context context, View root, FeedData data) {
        super.onOpen(context, root, data);
    }

    private FeedData buildFeedData(ToutiaoNews toutiao,ToutiaoNews.News news) {
        if (news == null) {
            return null;
        }

        FeedData feedData = FeedData.createNewsData()
                .setTitle(news.getTopic())
                .setOrigin(Logger.logEnabled ? ("toutiao2:" + toutiao.getCat() + ":" + news.getSource()) : news.getSource())
                .setUrl(news.getUrl())
                .setOnOpenListener(this)
                .setOnShowListener(this)
                .setSource(channelId);

        // url为空时丢弃
        if (feedData.getUrl() == null) {
            return null;
        }

        // Big-picture items use only the first lbimg entry, at size 1. A big-picture item with no
        // lbimg gets no image at all.
        if (news.getBigpic() == 1) {
            if (Collections.isNotEmpty(news.getLbimg())) {
                ToutiaoNews.News.Image image = news.getLbimg().get(0);
                FeedData.Image img = new FeedData.Image(image.getSrc())
                        .setHeight(image.getHeight())
                        .setWidth(image.getWidth())
                        .setSize(1);

                feedData.addImage(img);
            }
        } else {
            // All other items use every miniimg entry, at size 0.
            if (Collections.isNotEmpty(news.getMiniimg())) {
                for (ToutiaoNews.News.Image image : news.getMiniimg()) {
                    FeedData.Image img = new FeedData.Image(image.getSrc())
                            .setHeight(image.getHeight())
                            .setWidth(image.getWidth())
                            .setSize(0);

                    feedData.addImage(img);
                }
            }
        }

        // Tags come from the server's flags. isrecom is checked after hotnews.
        if (news.getHotnews() == 1) {
            feedData.setTag("热点");
        }

        if (news.getIsrecom() == 1) {
            feedData.setTag("推荐");
        }

        // The date is treated as seconds and multiplied by 1000, so 1500000000 becomes
        // 1500000000000.
        feedData.setTime(news.getDate() * 1000L);
        if (news.getIsvideo() == 1) {
            feedData.setVideoNews(true);
        }

        return feedData;
    }

    @Override
    public String getFeedType() {
        return ToutiaoConfig.channel;
    }

    @Override
    protected Cancelable createCall(String taskTag, int count, int type, String category, OnRequestListener<ToutiaoNews> listener) {
        // each request starts its key retries from zero
        retryCount = 0;
        fetchKeyAndLoad(count, type, category, listener);

        // The pool request only starts inside the key callback, so no call exists yet to return.
        // The result is null.
        return null;
    }

    private void fetchKeyAndLoad(final int num, final int type, final String category, final OnRequestListener<ToutiaoNews> listener) {
        // Incremented on every pass, including retries started from loadPage. Because createCall
        // resets it to 0, the first pass counts as 1.
        retryCount++;

        keyManager.fetchKey(new OnRequestListener<String>() {
            @Override
            public void onResponse(String key) {
                onKeyLoaded(key);
            }

            public void onKeyLoaded(String key) {
                loadPage(key, category, num, type, listener);
            }

            @Override
            public void onFailure(int ret, String message) {
                // Key failures pass on the key manager's code with a fixed message.
                listener.onFailure(ret, "get key failed");
            }
        });
    }

    private void loadPage(String key, final String category, final int num, final int type, final OnRequestListener<ToutiaoNews> listener) {
        int pgnum;
        int idx;
        boolean isReset = false;
        // With the config default of 15 * 60 seconds, the interval is 900000 ms.
        long refreshInterval = getRefreshInterval();
        // Once at least one interval has passed since lastRefreshTime, the channel's cached pages
        // and sessions are dropped and paging starts over.
        if (Math.abs(TimeUtils.getTimeDurFrom(lastRefreshTime)) >= refreshInterval) {
            lastRefreshTime = System.currentTimeMillis();
            clearCache();
            isReset = true;
            logError("reset !!!");
        }

        SessionHelper.Session session = sessions.getSession(category);
        if (isReset) {
            // After a reset, page 1 is requested and the page number is later stored with idx 2
            // rather than the request type.
            pgnum = 1;
            idx = 2;
        } else {
            // Otherwise the page number comes from PageCache for channelId_category and this type.
            pgnum = PageCache.getInstance().getPageNum(channelId + "_" + category, type);
            idx = type;
        }

        // The idx form field gets pgnum * 20, so page 3 sends 60. The local idx is used only for
        // PageCache. Coordinates come from LocationHelper.
        api.loadPool(commonParams, key, category, session.startKey, session.newKey, pgnum, pgnum * 20, LocationHelper.getLatitude(context), LocationHelper.getLongitude(context))
                .enqueue(new Callback<ToutiaoNews>() {
                    @Override
                    public void onResponse(Call<ToutiaoNews> call, Response<ToutiaoNews> response) {
                        if (!isAlive()) {
                            return;
                        }

                        if (response.isSuccessful() && response.body() != null) {
                            ToutiaoNews toutiao = response.body();
                            // The category is stored on the body so buildFeedData can include it
                            // in the debug origin.
                            toutiao.setCat(category);

                            logDebug("onResponse news size= %d", Collections.getSize(toutiao.getData()));
                            int status = toutiao.getStat();
                            if (status == 0) {
                                if (Collections.isEmpty(toutiao.getData())) {
                                    // key失效，重新获取key后再请求
                                    if (retryCount < 3) {
                                        // Marking the key expired forces fetchKey back to the
                                        // network. Counts 1 and 2 retry, and count 3 fails with
                                        // code 1.
                                        keyManager.markExpired();
                                        fetchKeyAndLoad(num, type, category, listener);
                                        return;
                                    } else {
                                        retryCount = 0;
                                        listener.onFailure(1, "load key failed & reach to try count limit");
                                        return;
                                    }
                                }
                            } else if (status == 1) {
                                // stat 1 clears the retry count and advances the stored page
                                // number using idx. An empty page also resets the uid.
                                retryCount = 0;
                                PageCache.getInstance().updatePageNum(channelId + "_" + category, idx);
                                if (Collections.isEmpty(toutiao.getData())) {
                                    UidKeeper.resetUid();
                                }
                            }
                            // stat 0 with data, and any stat other than 0 or 1, reach the listener
                            // without a page number update.
                            listener.onResponse(toutiao);

                            // Runs after the listener, so only the next request sees the new keys.
                            updateSession(category, type, toutiao);
                        } else {
                            handleHttpError(response.code());
                        }
                    }

                    @Override
                    public void onFailure(Call<ToutiaoNews> call, Throwable t) {
                        if (!isAlive()) {
                            return;
                        }

                        // A transport failure also resets the counter, so the next request starts
                        // fresh.
                        retryCount = 0;
                        handleThrowable(t);
                    }

                    // 处理非网络异常
                    private void handleHttpError(int code) {
                        try {
                            listener.onFailure(code, "wrong response");
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    // 处理请求异常
                    private void handleThrowable(Throwable e) {
                        try {
                            // Failure codes passed on: -2 for I/O errors, 0 for any other
                            // throwable, and the HTTP status for unsuccessful responses.
                            if (e instanceof IOException) {
                                listener.onFailure(-2, e.getMessage());
                            } else {
                                listener.onFailure(0, e.getMessage());
                            }
                        } catch (Throwable te) {
                            te.printStackTrace();
                        }
                    }
                });
    }

    private void updateSession(String category, int num, ToutiaoNews toutiao) {
        if (toutiao != null) {
            // The response's endkey becomes the startKey of the category's next request.
            String startKey = toutiao.getEndkey();
            String newKey = toutiao.getNewkey();
            sessions.updateKey(category, startKey, newKey);
        }
    }

    private long getRefreshInterval() {
        // The config value is in seconds and is turned into milliseconds here.
        return config.getRefreshInterval(15 * 60) * 1000;
    }

    private void clearCache() {
        PageCache.getInstance().resetAll();

        sessions.clear();

        // Clears only the queues whose key starts with channelId. The try keeps a failure here
        // from stopping loadPage.
        try {
            for (Map.Entry<String, LinkedBlockingQueue<FeedData>> value : feedQueues.entrySet()) {
                if (value.getKey().startsWith(channelId)) {
                    value.getValue().clear();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void logError(String string, Object... args) {
        Logger.logDebugWithTag("ToutiaoNewsFactory2", string, args);
    }

    private static void logDebug(String string, Object... args) {
        Logger.logDebugWithTag("ToutiaoNewsFactory2", string, args);
    }

    /**
     * One Session per category, created empty the first time the category is read or updated.
     */
    private static class SessionHelper {

        private Map<String, Session> sessionMap = new HashMap<>();

        void updateKey(String category, String startKey, String newKey) {
            Session session = sessionMap.get(category);
            if (session == null) {
                session = new Session();
                sessionMap.put(category, session);
            }

            session.setKeys(startKey, newKey);

            logDebug("SessionHelper updateKey(%s)=%s", category, session);
        }

        Session getSession(String category) {
            Session session = sessionMap.get(category);
            // A new session has null keys, so a category's first request, and the first request
            // after a reset, carries no startkey or newkey values.
            if (session == null) {
                session = new Session();
                sessionMap.put(category, session);
            }

            logDebug("SessionHelper getSession(%s)=%s", category, session);
            return session;
        }

        void clear() {
            sessionMap.clear();
        }

        static class Session {
            String startKey;
            String newKey;

            void setKeys(String startKey, String newKey) {
                this.startKey = startKey;
                this.newKey = newKey;
            }

            @Override
            public String toString() {
                return "Session{" +
                        "startKey='" + startKey + '\'' +
                        ", newKey='" + newKey + '\'' +
                        '}';
            }
        }
    }


}
