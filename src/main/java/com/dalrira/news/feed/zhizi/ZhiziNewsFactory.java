/*
 * Supplies news feed items from a remote list service through Retrofit and turns them into
 * FeedData, while recording view, click and periodic dwell events. A request first makes sure a
 * uid is stored, fetching one if it is absent, then fetches the list using packed flag strings and
 * a scene type derived from the saved session expiry. The successful response goes to the
 * listener, after which its upack and possibly a new expiry are saved to preferences.
 * parseResponse then converts each item, stamping it with the response's scenario and server time
 * so later show and open events can carry them. Lifecycle callbacks start and stop a ten-minute
 * main-thread timer for dwell events, and onDestroy flushes the event store.
 */
package com.dalrira.news.feed.zhizi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.dalrira.news.NewsRequest;
import com.dalrira.news.common.OnRequestListener;
import com.dalrira.news.config.NewsConfigManager;
import com.dalrira.news.feed.NewsFeedProvider;
import com.dalrira.news.feed.zhizi.event.Event;
import com.dalrira.news.feed.zhizi.event.EventDatabase;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.Collections;
import com.dalrira.news.utils.LangUtils;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.PreferencesCache;
import com.dalrira.news.utils.common.Cancelable;
import com.dalrira.news.utils.common.CancelableCall;
import com.dalrira.news.utils.StringUtils;
import com.dalrira.news.utils.TimeUtils;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Feed provider keyed as channel "zhizi"; the generic ZhiziNews type is the raw response body that
 * createCall's listener receives and parseResponse later converts.
 */
public class ZhiziNewsFactory extends NewsFeedProvider<ZhiziNews> {
    private static final String TAG = "ZhiziNewsFactory";

    private ZhiziApi api;
    private ZhiziRequestParams paramsProvider;
    private PreferencesCache prefs;

    private NewsRequest newsRequest;
    private NewsConfigManager config;
    /**
     * Bound to the main looper, so reportRunnable and its rescheduling always run on the main
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private EventDatabase eventReporter;
    /**
     * Guards every use of eventReporter from the show, open and dwell paths.
     */
    private final Object lock = new Object();
    /**
     * The dwell event currently being timed; scheduleReport replaces it and reportDwell finishes
     * and stores it.
     */
    private Event pendingEvent;

    /**
     * Self-rescheduling timer body: each run closes the current dwell event and starts a new one,
     * so reports repeat every ten minutes until the callbacks are removed.
     */
    private final Runnable reportRunnable = new Runnable() {
        @Override
        public void run() {
            log("interval report");
            reportDwell();
            scheduleReport();
        }
    };

    private Random random = new Random();

    /**
     * Current channel scenario, changed by onChannelChanged and stamped onto each successful
     * response and each new dwell event.
     */
    private String scenario = "0x010100";
    /**
     * Bit masks OR-ed together by packFlags into the hex strings sent with each list request.
     */
    private int[] displayFlags = {1};
    private int[] contentFlags = {1, 2, 4, 8};
    private int[] imageFlags = {1};

    public ZhiziNewsFactory(Context context, NewsConfigManager config, NewsRequest newsRequest) {
        super(context, "zhizi", newsRequest);

        // newsRequest must be assigned before initClients runs, because initClients reads the
        // application context from it.
        this.newsRequest = newsRequest;
        this.config = config;
        initClients();
    }

    private static void log(String fmt, Object... args) {
        Logger.logDebugWithTag(TAG, fmt, args);
    }

    @Override
    public boolean isSwipeBack() {
        return config.isSwipeBack(true);
    }

    @Override
    public String toString() {
        return "ZhiziNewsFactory@" + hashCode();
    }

    /**
     * Builds one OkHttpClient that is shared by the Retrofit API and the EventDatabase, then
     * creates the preference cache and request parameters that later requests depend on.
     */
    protected void initClients() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Full request and response bodies are logged only while Logger.logEnabled is set.
        if (Logger.logEnabled) {
            HttpLoggingInterceptor logger = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    Logger.logDebugWithTag("OkHttp", message);
                }
            });
            logger.setLevel(HttpLoggingInterceptor.Level.BODY);

            builder.addInterceptor(logger);
        }

        final OkHttpClient client = builder.build();

        api = new Retrofit.Builder()
                .baseUrl("https://360.inveno.com/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
                .create(ZhiziApi.class);

        prefs = new PreferencesCache(newsRequest.getApplicationContext());
        paramsProvider = ZhiziRequestParams.create(newsRequest.getApplicationContext(), prefs);

        eventReporter = new EventDatabase(newsRequest.getApplicationContext(), client, paramsProvider);
        // Starts an event report as soon as the reporter exists, before any feed request is made.
        eventReporter.triggerReport(true);
    }

    /**
     * Dwell time is the current Unix time minus the event's start time; for example, a start of
     * 1000 and a current time of 1600 stores "600". Does nothing when no event is pending.
     */
    private void reportDwell() {
        Event event = pendingEvent;
        if (event != null) {
            event.setDwelltime(String.valueOf(TimeUtils.getUnixTime() - event.getStartTime()));
            synchronized (lock) {
                if (eventReporter != null) {
                    eventReporter.addEventAndClose(event, false);
                }
            }
        }
    }

    private void scheduleReport() {
        // Opens a new dwell event whose start and event times are both taken now, then queues the
        // next run 10 * 60 * 1000 = 600000 ms later.
        pendingEvent = new Event()
                .setEventId("1")
                .setImmediately(true)
                .setScenario(scenario)
                .setCheckCache(false)
                .setStartTime(TimeUtils.getUnixTime())
                .setEventTimeLong(TimeUtils.getUnixTime());

        handler.postDelayed(reportRunnable, 10 * 60 * 1000L);
    }

    @Override
    protected List<FeedData> parseResponse(ZhiziNews content) {
        // An item whose conversion throws is printed and skipped, so one malformed item does not
        // drop the whole batch.
        List<ZhiziNews.News> newsList = content.getData();
        List<FeedData> results = new ArrayList<>();
        for (ZhiziNews.News news : newsList) {
            try {
                FeedData feedData = buildFeedData(content, news);
                if (feedData != null) {
                    results.add(feedData);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return results;
    }

    /**
     * Returns null when the item has no URL; parseResponse drops nulls and skips items that throw.
     */
    private FeedData buildFeedData(ZhiziNews content, ZhiziNews.News news) {
        // Cleared when the display type already settles the images, so the list images are not
        // added as well.
        boolean fetchListImages = true;

        // Copies the response-level scenario and server time onto the item, because show and open
        // events read them from the item alone.
        news.setScenario(content.getScenario())
                .setServerTime(content.getServerTime());
        FeedData feedData = FeedData.createNewsData()
                .setTitle(news.getTitle())
                .setDescription(news.getSummary())
                .setOrigin(Logger.logEnabled ? "zhizi:" + content.getCat() + ":" + news.getSource()
                        : news.getSource())
                .setUrl(news.getUrl())
                .setExtraObj(news)
                .setOnOpenListener(this)
                .setOnShowListener(this)
                .setSource(channelId);

        if (feedData.getUrl() == null) {
            feedData = null;
        } else {
            if (news.getHeadImage() != null) {
                ZhiziNews.News.Image image = news.getHeadImage();

                FeedData.Image headImage = new FeedData.Image(image.getUrl())
                        .setHeight(LangUtils.parseInt(image.getHeight(), 0))
                        .setWidth(LangUtils.parseInt(image.getWidth(), 0))
                        .setSize(1);

                // A display value that parses to 8 keeps the head image at size 1, one that parses
                // to 2 sets it to size 0, and in both cases the list images are skipped.
                if (LangUtils.parseInt(news.getDisplay(), 16, 0) == 8) {
                    fetchListImages = false;        // else: 加载组图
                    headImage.setSize(1);
                }

                if (LangUtils.parseInt(news.getDisplay(), 16, 0) == 2) {
                    fetchListImages = false;        // else: 加载组图
                    headImage.setSize(0);
                }

                feedData.addImage(headImage);
            }

            // List images are added only when the head image did not settle the layout; each one
            // gets size 0.
            if (fetchListImages && Collections.isNotEmpty(news.getListImages())) { //多图
                for (ZhiziNews.News.Image image : news.getListImages()) {
                    feedData.addImage(new FeedData.Image(image.getUrl())
                            .setHeight(LangUtils.parseInt(image.getHeight(), 0))
                            .setWidth(LangUtils.parseInt(image.getWidth(), 0))
                            .setSize(0));
                }
            }

            // Known flag values "1" to "7" each map to a fixed label; any other value leaves the
            // tag unset.
            if (StringUtils.isNotEmpty(news.getFlag())) {

                switch (news.getFlag()) {
                    case "1":
                        //置顶
                        feedData.setTag("置顶");
                        break;
                    case "2":
                        //热门
                        feedData.setTag("热门");
                        break;
                    case "3":
                        //推广
                        feedData.setTag("推广");
                        break;
                    case "4":
                        //视频
                        feedData.setTag("视频");
                        break;
                    case "5":
                        //奇闻
                        feedData.setTag("奇闻");
                        break;
                    case "6":
                        //态度
                        feedData.setTag("态度");
                        break;
                    case "7":
                        //搞笑
                        feedData.setTag("搞笑");
                        break;

                }

            }


            /**
             * 随机标签
             */
            int i = random.nextInt(100);
            // The random roll can overwrite the flag tag: 0 to 19 sets the same label as flag "2",
            // 20 to 39 sets a different one, and 40 to 99 keeps whatever the flag gave.
            if (i < 20) {
                feedData.setTag("热门");
            }
            if (i >= 20 && i < 40) {
                feedData.setTag("推荐");
            }

            // Publish time is multiplied by 1000, converting seconds to milliseconds.
            feedData.setTime(LangUtils.parseLong(news.getPublishTime()) * 1000);
        }

        return feedData;
    }

    @Override
    public void bindItem(FeedData item) {
        // Marking the item as cached makes onOpen and onShow skip event reporting for it, and the
        // listeners are cleared as well.
        item.setFromCache(true);
        item.setOnOpenListener(null);
        item.setOnShowListener(null);
    }

    @Override
    public void onStart() {
        // Starts the dwell timer; onStop and onDestroy remove it again.
        log("onStart");

        scheduleReport();
    }

    @Override
    public void onStop() {
        // Stores the dwell event in progress before the timer is removed, so time spent up to the
        // stop is not lost.
        reportDwell();
        handler.removeCallbacks(reportRunnable);
        ZhiziRequestParams.clearSession(prefs);
    }

    @Override
    public void onDestroy() {
        // Stops the timer and clears the session without recording the pending dwell event, then
        // asks the reporter to send and close.
        log("onDestroy");
        handler.removeCallbacks(reportRunnable);

        ZhiziRequestParams.clearSession(prefs);
        eventReporter.triggerReportAndClose(true, true);
    }

    @Override
    public String getFeedType() {
        // Returns the same constant that scenario starts with.
        return "0x010100";
    }

    @Override
    public void onOpen(Context context, View v, FeedData feedData) {
        super.onOpen(context, v, feedData);

        // Only items built by this provider in the current session record a click event; cached
        // items carry no ZhiziNews.News to read.
        if (!feedData.isFromCache()) {
            ZhiziNews.News news = (ZhiziNews.News) feedData.getExtraObj();
            Event event = new Event()
                    .setEventId("3")
                    .setContentId(news.getContentId())
                    .setScenario(news.getScenario())
                    .setClickType("2")
                    .setCpack(news.getCpack())
                    .setEventTime(TimeUtils.getUnixTime() + "")
                    .setImmediately(true)
                    .setCheckCache(true);
            synchronized (lock) {
                if (eventReporter != null) {
                    eventReporter.addEvent(event);
                }
            }
        }
    }

    // 没有uid需要先请求uid
    private Call<ZhiziNews> requestNews(final int count, final int type, final String cat, final OnRequestListener<ZhiziNews> listener) {
        // When a uid is missing, the returned Call is the uid request; the list fetch is chained
        // only from its success callback.
        Call<ZhiziNews> call;
        final String uid = prefs.getString("com.dalrira.news.prefer.ZHIZI_SESSION", "uid");
        if (!TextUtils.isEmpty(uid)) {
            call = fetchNews(count, type, cat, listener);
        } else {
            final Map<String, String> params = paramsProvider.getParams(newsRequest.getApplicationContext());
            call = api.fetchUid(params);
            call.enqueue(new Callback<ZhiziNews>() {
                @Override
                public void onResponse(Call<ZhiziNews> call, Response<ZhiziNews> response) {
                    // Results that arrive after the provider is no longer alive are dropped, and
                    // the listener is never called.
                    if (!isAlive()) {
                        return;
                    }

                    if (response.isSuccessful()) {
                        ZhiziNews content = response.body();
                        // A body code of 200 means success; the uid is saved first, so the chained
                        // fetchNews and later requests find it in preferences.
                        if (content.code() == 200) {
                            ZhiziRequestParams.saveUid(prefs, content.getUid());
                            fetchNews(count, type, cat, listener);  // again
                        } else {
                            reportHttpError(response.code());
                        }
                    } else {
                        reportHttpError(response.code());
                    }
                }

                @Override
                public void onFailure(Call<ZhiziNews> call, Throwable t) {
                    if (!isAlive()) {
                        return;
                    }

                    reportFailure(t);
                }

                private void reportHttpError(int code) {
                    try {
                        listener.onFailure(code, "wrong response");
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }

                private void reportFailure(Throwable t) {
                    try {
                        // Network I/O failures report -2 and all other throwables report 0, and
                        // exceptions thrown by the listener are swallowed.
                        if (t instanceof IOException) {
                            listener.onFailure(-2, t.getMessage());
                        } else {
                            listener.onFailure(0, t.getMessage());
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        return call;
    }

    /**
     * Scene 1 whenever the stored session expiry has passed, whatever the request type.
     * Otherwise type 2 maps to 2, 1 maps to 3, and any other value maps to 4.
     */
    private int getSceneType(final int type) {
        int ret;
        // The expiry is written by saveSession as a Unix time; once now passes it, scene 1 is
        // sent.
        long expire = prefs.getInt("com.dalrira.news.prefer.ZHIZI_SESSION", "expire");
        boolean expired = TimeUtils.getUnixTime() > expire;
        if (expired) {
            ret = 1;
        } else {
            if (type == 2) {
                ret = 2;
            } else if (type == 1) {
                ret = 3;
            } else {
                ret = 4;
            }
        }

        return ret;
    }

    private Call<ZhiziNews> fetchNews(final int count, final int type, final String cat, final OnRequestListener<ZhiziNews> listener) {
        final Map<String, String> params = paramsProvider.getParams(newsRequest.getApplicationContext());
        // Example: the content flags {1, 2, 4, 8} are sent as "0x0000000f", and the display and
        // image flags {1} are each sent as "0x00000001".
        Call<ZhiziNews> call =
                api.fetchInfoList(params,
                        cat,
                        packFlags(displayFlags),
                        packFlags(contentFlags),
                        packFlags(imageFlags),
                        getSceneType(type),
                        count,
                        1);
        call.enqueue(new Callback<ZhiziNews>() {
            @Override
            public void onResponse(Call<ZhiziNews> call, Response<ZhiziNews> response) {
                if (!isAlive()) {
                    return;
                }

                ZhiziNews content = response.body();
                // Success requires an HTTP 2xx, a body and a body code of 200; anything else
                // reports the HTTP status code to the listener.
                if (response.isSuccessful() && content != null &&
                        content.code() == 200) { // 成功
                    log("onResponse news size= %d", Collections.getSize(content.getData()));

                    // Stamps the current scenario and the requested category on the response so
                    // that parseResponse can copy them onto each item.
                    content.setScenario(scenario);
                    content.setCat(cat);
                    listener.onResponse(content);
                    // The session is saved only after the listener has handled the content.
                    saveSession(content);
                } else {
                    reportHttpError(response.code());
                }
            }

            @Override
            public void onFailure(Call<ZhiziNews> call, Throwable t) {
                if (!isAlive()) {
                    return;
                }

                reportFailure(t);
            }

            private void reportHttpError(int code) {
                try {
                    listener.onFailure(code, "wrong response");
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

            private void reportFailure(Throwable t) {
                try {
                    if (t instanceof IOException) {
                        listener.onFailure(-2, t.getMessage());
                    } else {
                        listener.onFailure(0, t.getMessage());
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });

        return call;
    }

    @Override
    protected Cancelable createCall(String taskTag, int count, int type, String cat, OnRequestListener<ZhiziNews> listener) {
        // Wraps whichever Call requestNews returned, tagged with taskTag.
        Call<ZhiziNews> call = requestNews(count, type, cat, listener);
        return new CancelableCall(call, taskTag);
    }

    /**
     * ORs all masks together and formats the result as eight zero-padded hex digits; for example
     * {1, 2, 4, 8} gives 15, then "f", then "0x0000000f". An empty array gives "0x00000000".
     */
    private static String packFlags(int[] contentFlags) {
        int flag = 0;
        for (int contentFlag : contentFlags) {
            flag |= contentFlag;
        }

        StringBuilder hex = new StringBuilder(Integer.toHexString(flag));
        while (hex.length() < 8) {
            hex.insert(0, "0");
        }

        hex.insert(0, "0x");

        return hex.toString();
    }

    /**
     * The upack is saved after every successful response, but the expiry is reset only when the
     * response's reset field equals "1".
     */
    private void saveSession(ZhiziNews content) {
        // 保存upack
        ZhiziRequestParams.saveUpack(prefs, content.getUpack());

        if (TextUtils.equals(content.getReset(), "1")) {
            // Stores now plus the response's expire value, cast to int; getSceneType compares the
            // current time against this.
            prefs.putInt("com.dalrira.news.prefer.ZHIZI_SESSION", "expire",
                    (int) (TimeUtils.getUnixTime() + content.getExpire()));
        }
    }

    @Override
    public void onShow(Context context, View v, int position, FeedData feedData) {
        super.onShow(context, v, position, feedData);

        // A null item is ignored only after the base class has already been notified.
        if (feedData == null) {
            return;
        }

        if (!feedData.isFromCache()) {
            ZhiziNews.News news = (ZhiziNews.News) feedData.getExtraObj();
            // A view event is not sent immediately, unlike click and dwell events, and it also
            // carries the server time saved on the item.
            Event event = new Event()
                    .setEventId("2")
                    .setContentId(news.getContentId())
                    .setScenario(news.getScenario())
                    .setEventTime(TimeUtils.getUnixTime() + "")
                    .setImmediately(false)
                    .setCpack(news.getCpack())
                    .setServerTime(news.getServerTime());
            synchronized (lock) {
                if (eventReporter != null) {
                    eventReporter.addEvent(event);
                }
            }
        }
    }

    @Override
    public void onChannelChanged(String scenario) {
        // Affects only responses and dwell events created afterwards; items that have already been
        // parsed keep their old scenario.
        this.scenario = scenario;
    }
}
