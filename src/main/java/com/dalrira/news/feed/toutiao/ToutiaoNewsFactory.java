/*
 * Turns pages from the first headline feed into FeedData for the shared NewsFeedProvider pipeline.
 * The constructor builds a Retrofit client over ToutiaoApi. createCall picks the refresh or
 * next-page endpoint for a category and hands the parsed ToutiaoNews to the listener. It then
 * remembers the row key of the page's last item, so the next non-refresh call continues from
 * there. parseResponse converts a body item by item through buildFeedData, which drops items
 * without a URL and attaches images, a random tag and a formatted time. nextKeys is the only
 * per-category state kept here.
 */
package com.dalrira.news.feed.toutiao;

import android.content.Context;
import android.view.View;

import com.dalrira.news.NewsRequest;
import com.dalrira.news.cache.PageCache;
import com.dalrira.news.common.OnRequestListener;
import com.dalrira.news.config.NewsConfigManager;
import com.dalrira.news.feed.NewsFeedProvider;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.Collections;
import com.dalrira.news.utils.LangUtils;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.common.Cancelable;
import com.dalrira.news.utils.common.CancelableCall;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 头条数据适配
 */

public class ToutiaoNewsFactory extends NewsFeedProvider<ToutiaoNews> {
    private ToutiaoApi api;
    /**
     * Holds the last seen row key per category. createCall reads it and updateNextKey writes it
     * after each successful page. A category has no entry until it has loaded once.
     */
    private Map<String, String> nextKeys = new HashMap<>();
    private NewsRequest request;
    private NewsConfigManager feedConfig;
    /**
     * Used only by buildFeedData to pick a display tag.
     */
    private Random random = new Random();

    public ToutiaoNewsFactory(Context context, NewsConfigManager feedConfig, NewsRequest request) {
        super(context, "dftoutiao", request);
        this.request = request;
        this.feedConfig = feedConfig;

        // initRetrofit sets api, which createCall needs, so it runs in the constructor before any
        // request can be made.
        initRetrofit();
    }

    @Override
    public float getScale() {
        return 2.0f;
    }

    @Override
    public boolean isSwipeBack() {
        return feedConfig.isSwipeBack(true);
    }

    @Override
    public String toString() {
        return "ToutiaoNewsFactory@" + hashCode();
    }

    protected void initRetrofit() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // When logging is on, full request and response bodies go through Logger under the OkHttp
        // tag.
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

        // Gson turns each response into ToutiaoNews. The endpoint paths in ToutiaoApi resolve
        // against this base.
        api = new Retrofit.Builder()
                .baseUrl("http://newswifiapi.dftoutiao.com/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
                .create(ToutiaoApi.class);
    }

    @Override
    protected List<FeedData> parseResponse(ToutiaoNews toutiao) {
        List<ToutiaoNews.News> items = toutiao.getItems();

        List<FeedData> list = new ArrayList<>();
        // A body without items gives an empty list rather than an exception.
        if (items == null) {
            return list;
        }
        FeedData feedData = null;
        for (ToutiaoNews.News news : items) {
            // Each item is converted inside its own try, so one malformed item is skipped and the
            // rest of the page is kept.
            try {
                feedData = buildFeedData(news);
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
        // fromCache marks the item's origin; clearing both listeners stops replayed items from
        // reporting opens or shows again.
        data.setFromCache(true);
        data.setOnOpenListener(null);
        data.setOnShowListener(null);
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

    private FeedData buildFeedData(ToutiaoNews.News news) {
        FeedData feedData = FeedData.createNewsData()
                .setTitle(news.getTopic())
                .setOrigin(Logger.logEnabled ? ("toutiao1:" + news.getSource()) : news.getSource())
                .setUrl(news.getUrl())
                .setOnOpenListener(this)
                .setOnShowListener(this)
                .setSource(channelId);

        // url为空时丢弃
        if (feedData.getUrl() == null) {
            // parseResponse leaves out null results, so this item is dropped from the page.
            return null;
        }

        // Big images start at size 1 and are added before any mini images.
        if (Collections.isNotEmpty(news.getBigImgs())) {
            for (ToutiaoNews.News.Image image : news.getBigImgs()) {
                FeedData.Image img = new FeedData.Image(image.getSrc())
                        .setHeight(LangUtils.parseInt(image.getHeight(), 0))
                        .setWidth(LangUtils.parseInt(image.getWidth(), 0))
                        .setSize(1);

                // Width is parsed from text with 0 as the fallback, and anything under 550 is
                // demoted to size 0. So "640" stays size 1, while "480" or an unparseable width
                // becomes size 0.
                if (img.getWidth() < 550) {
                    img.setSize(0);
                }

                feedData.addImage(img);
            }
        }

        // Mini images always get size 0 and follow any big images in the item.
        if (Collections.isNotEmpty(news.getMiniImgs())) {
            for (ToutiaoNews.News.Image image : news.getMiniImgs()) {
                FeedData.Image img = new FeedData.Image(image.getSrc())
                        .setHeight(LangUtils.parseInt(image.getHeight(), 0))
                        .setWidth(LangUtils.parseInt(image.getWidth(), 0))
                        .setSize(0);

                feedData.addImage(img);
            }
        }

        // rand falls in 0–99: values 0–19 tag 热门, 20–39 tag 推荐, and 40–99 leave the item untagged.
        int rand = random.nextInt(100);
        // 20%热门+20%推荐
        if (rand < 20) {
            feedData.setTag("热门");
        }
        if (rand >= 20 && rand < 40) {
            feedData.setTag("推荐");
        }
        feedData.setTime(TimeUtils.format(news.getDate(), "yyyy-MM-dd HH:mm"));
        return feedData;
    }

    @Override
    public String getFeedType() {
        return "toutiao";
    }

    @Override
    protected Cancelable createCall(final String taskTag, final int count, final int type, final String category, final OnRequestListener<ToutiaoNews> listener) {
        Call<ToutiaoNews> call = null;
        // Without a stored key, the first call for a category always uses the refresh endpoint.
        String nextKey = nextKeys.get(category);
        // a refresh (type 1) starts from the top again
        if (nextKey == null || type == 1) {
            // An empty endkey asks for the top of the category. A refresh ignores any stored key.
            call = api.loadRefreshPage(category, "", "YOUR_QID");
        } else {
            // Continues after the row key of the previous page's last item and asks for count
            // items.
            call = api.loadNextPage(category, nextKey, count, "YOUR_QID");
        }
        call.enqueue(new Callback<ToutiaoNews>() {
            @Override
            public void onResponse(Call<ToutiaoNews> call, Response<ToutiaoNews> response) {
                // Results that arrive after the provider is no longer alive are dropped without
                // calling the listener.
                if (!isAlive()) {
                    return;
                }

                if (response.isSuccessful() && response.body() != null) {
                    // Records page progress under channelId_category, keyed by the request type.
                    PageCache.getInstance().updatePageNum(channelId + "_" + category, type);

                    ToutiaoNews toutiao = response.body();
                    logInfo("onResponse news size= %d", Collections.getSize(toutiao.getItems()));
                    listener.onResponse(toutiao);

                    // Runs after the listener, so it only affects the next call. When no last item
                    // comes back, the old key is kept.
                    updateNextKey(category, toutiao);
                } else {
                    handleHttpError(response.code());
                }
            }

            @Override
            public void onFailure(Call<ToutiaoNews> call, Throwable throwable) {
                if (!isAlive()) {
                    return;
                }

                handleThrowable(throwable);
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
                    // Failure codes passed on: -2 for I/O errors, 0 for any other throwable, and
                    // the HTTP status for unsuccessful responses.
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

        // Wraps the already enqueued call with taskTag so the caller can cancel it.
        return new CancelableCall(call, taskTag);
    }

    private void updateNextKey(String category, ToutiaoNews toutiao) {
        ToutiaoNews.News last = Collections.getLast(toutiao.getItems());
        if (last != null) {
            nextKeys.put(category, last.getRowKey());
        }
    }

    private static void logInfo(String string, Object... args) {
        Logger.logDebugWithTag("ToutiaoNewsFactory", string, args);
    }
}
