/*
 * Fetches pages of the 360 news list through a Retrofit interface and turns each page into
 * FeedData items for the feed base class. createCall sends the category and count, adding the
 * stored start key only for type-2 loads; on a good answer it records the page in PageCache, saves
 * that page's next key for the category and passes the page to the listener. parseResponse drops
 * items without a URL and maps the rest with their images, tag and time. Answers that arrive after
 * isAlive() turns false are dropped.
 */
package com.dalrira.news.feed.qihoo;

import android.content.Context;

import com.dalrira.news.NewsRequest;
import com.dalrira.news.cache.PageCache;
import com.dalrira.news.common.OnRequestListener;
import com.dalrira.news.config.NewsConfigManager;
import com.dalrira.news.feed.NewsFeedProvider;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.Collections;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.common.Cancelable;
import com.dalrira.news.utils.common.CancelableCall;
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

/**
 * Adapts the 360 news list: the default news source and the last fallback.
 */
public class QihooNewsFactory extends NewsFeedProvider<QihooNews> {
    /**
     * Built by initRetrofit during construction and used by createCall.
     */
    private QihooApi api;
    private NewsConfigManager config;
    /**
     * Maps each category to the next key of the last page answered for it; every successful answer
     * overwrites the entry, refreshes included, so a later load-more continues from the newest
     * page.
     */
    private Map<String, String> nextKeys = new HashMap<>();

    public QihooNewsFactory(Context context, NewsConfigManager config, NewsRequest request) {
        super(context, "360", request);
        this.config = config;

        // initRetrofit is protected, so an override in a subclass also runs here, before that
        // subclass's own fields are initialised.
        initRetrofit();
    }

    @Override
    public boolean isSwipeBack() {
        return config.isSwipeBack(true);
    }

    @Override
    public String toString() {
        return "QihooNewsFactory@" + hashCode();
    }

    protected void initRetrofit() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // HTTP logging at body level is added only when Logger.logEnabled is set, and its lines go
        // to the "OkHttp" tag.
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

        // Gson maps the JSON answers onto QihooNews by field name.
        api = new Retrofit.Builder()
                .baseUrl("https://feed.news.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(builder.build())
                .build()
                .create(QihooApi.class);
    }

    @Override
    protected List<FeedData> parseResponse(QihooNews qihoo) {
        List<FeedData> list = new ArrayList<>();
        // A page without data yields an empty list, not null.
        if (qihoo.getData() == null) {
            return list;
        }
        for (QihooNews.News news : qihoo.getData()) {
            // url为空时丢弃
            if (news.getUrl() == null) {
                continue;
            }
            FeedData feedData = FeedData.createNewsData()
                    .setTitle(news.getTitle())
                    .setDescription(news.getSummary())
                    .setOrigin(Logger.logEnabled ? ("360:" + news.getSource()) : news.getSource())
                    .setUrl(news.getUrl())
                    .setOnOpenListener(this)
                    .setOnShowListener(this)
                    .setSource(channelId);
            if (Collections.isNotEmpty(news.getImages())) {
                for (QihooNews.News.Image image : news.getImages()) {
                    // One wide image shows big; several show as small ones.
                    feedData.addImage(new FeedData.Image(image.getUrl())
                            .setWidth(image.getWidth())
                            .setHeight(image.getHeight())
                            .setSize(news.getImages().size() == 1 && image.getWidth() >= 550 ? 1 : 0));
                }
            }
            feedData.setTag(news.getTag());
            // Scales the server time by 1000, so 1500 becomes 1500000.
            feedData.setTime(news.getTime() * 1000L);
            list.add(feedData);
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
    public String getFeedType() {
        return "360";
    }

    @Override
    protected Cancelable createCall(String taskTag, int count, final int type, final String category, final OnRequestListener<QihooNews> listener) {
        // Types other than 2 send no start, and a type-2 call for a category with no stored key
        // also sends null; after a refresh of "tech" that stored next "k1", the next type-2 call
        // sends start "k1".
        String start = type == 2 ? nextKeys.get(category) : null;
        Call<QihooNews> call = api.loadNews(category, count, start);
        call.enqueue(new Callback<QihooNews>() {
            @Override
            public void onResponse(Call<QihooNews> call, Response<QihooNews> response) {
                // Once the factory is no longer alive the answer is discarded, and the listener is
                // not called on this path or on failure.
                if (!isAlive()) {
                    return;
                }
                QihooNews qihoo = response.body();
                if (response.isSuccessful() && qihoo != null) {
                    // The page number is keyed by channelId and the category joined with an
                    // underscore, and the request type is passed along.
                    PageCache.getInstance().updatePageNum(channelId + "_" + category, type);
                    Logger.logDebugWithTag("QihooNewsFactory", "onResponse news size= %d", Collections.getSize(qihoo.getData()));
                    // Stored even when null, which makes the next type-2 call for this category
                    // send no start.
                    nextKeys.put(category, qihoo.getNext());
                    listener.onResponse(qihoo);
                } else {
                    // A non-2xx status and a missing body both report the HTTP code, so a 200 with
                    // no body reports 200.
                    listener.onFailure(response.code(), "wrong response");
                }
            }

            @Override
            public void onFailure(Call<QihooNews> call, Throwable t) {
                if (!isAlive()) {
                    return;
                }
                // An IOException reports -2 and any other failure reports 0, matching the codes
                // OnRequestListener documents.
                listener.onFailure(t instanceof IOException ? -2 : 0, t.getMessage());
            }
        });
        // The call is wrapped with the task tag and returned as the Cancelable handle.
        return new CancelableCall(call, taskTag);
    }
}
