/*
 * Supplies news feed items from a remote document endpoint. The constructor builds one OkHttp
 * client, and both the Retrofit API and the impression pings sent from onShow use it. createCall
 * enqueues a fetch whose body reaches the listener, and parseResponse then turns each document
 * into a FeedData through isDuplicate and buildFeedData. Along the way it drops duplicates, items
 * without a click URL and expired promoted items. Title hashes held in titleHashes and in
 * SharedPreferences back the duplicate check, which runs only while cacheEnabled is true;
 * refreshCache loads the stored set at most once per twelve hours and clears it when the day
 * changes.
 */
package com.dalrira.news.feed.mobitech;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;

import com.dalrira.news.NewsRequest;
import com.dalrira.news.cache.PageCache;
import com.dalrira.news.cache.UidKeeper;
import com.dalrira.news.common.OnRequestListener;
import com.dalrira.news.config.NewsConfigManager;
import com.dalrira.news.feed.NewsFeedProvider;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.Collections;
import com.dalrira.news.utils.DeviceUtils;
import com.dalrira.news.utils.LangUtils;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.NetworkUtils;
import com.dalrira.news.utils.Options;
import com.dalrira.news.utils.TimeUtils;
import com.dalrira.news.utils.common.Cancelable;
import com.dalrira.news.utils.common.CancelableCall;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class MobitechNewsFactory extends NewsFeedProvider<MobitechNews> implements FeedData.OnOpenListener {
    private Context context;
    private NewsConfigManager config;
    private MobitechApi api;
    private OkHttpClient httpClient;
    /**
     * Time in ms of the last cache reload; starting at 0 lets the first refreshCache call pass the
     * twelve-hour check.
     */
    private long lastRefreshTime = 0;
    /**
     * Decimal strings of title hashCode values seen so far; refreshCache adds the stored entries
     * and isDuplicate adds new ones.
     */
    private Set<String> titleHashes = new HashSet<>();
    private boolean cacheEnabled = false;
    /**
     * Drives the random image size and the random "Hot!" tag in buildFeedData, so the same
     * document can render differently each time it is built.
     */
    private Random random = new Random();

    public MobitechNewsFactory(Context ctx, NewsConfigManager config, NewsRequest request) {
        super(ctx, "mobitech", request);
        context = ctx;
        this.config = config;
        // Must run before any createCall or onShow, since both use the client and API it creates.
        initHttpClient();
    }

    @Override
    public float getScale() {
        return 2f;
    }

    @Override
    public boolean isSwipeBack() {
        return config.isSwipeBack(false);
    }

    @Override
    public String toString() {
        return "MobitechNewsFactory@" + hashCode();
    }

    protected void initHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // With logging on, full request and response bodies are written to the debug log under the
        // OkHttp tag.
        if (Logger.logEnabled) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    Logger.logDebugWithTag("OkHttp", message);
                }
            });
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(interceptor);
        }
        // Kept in a field so pingUrl reuses this client instead of creating its own.
        httpClient = builder.build();
        Retrofit client = new Retrofit.Builder()
                .baseUrl("https://api.mobitech-content.xyz")
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build();
        api = client.create(MobitechApi.class);
        refreshCache();
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("news_cache_mobitech",
                Context.MODE_PRIVATE);
    }

    @Override
    protected List<FeedData> parseResponse(MobitechNews data) {
        // A null document list yields an empty result rather than an exception.
        List<MobitechNews.News> news = data.getDocuments();
        List<FeedData> result = new ArrayList<>();
        if (news != null) {
            for (MobitechNews.News n : news) {
                // isDuplicate records the title before buildFeedData runs, so a title whose item
                // is later rejected still counts as seen for later items.
                if (n == null || isDuplicate(n))
                    continue;
                // A throwing item is logged and skipped, so one bad document does not drop the
                // rest of the page.
                try {
                    FeedData item = buildFeedData(n);
                    if (item != null) {
                        result.add(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private void refreshCache() {
        // 12 * 60 * 60 * 1000 is 43,200,000 ms, so a call within twelve hours of the last reload
        // returns without touching preferences.
        if (!cacheEnabled || TimeUtils.getTimeDurFrom(lastRefreshTime) < 12 * 60 * 60 * 1000) {
            return;
        }
        SharedPreferences prefs = getPrefs();
        String lastLoadDate = prefs.getString("date", null);
        String currentDate = TimeUtils.getSimpleDate();
        // On a new day or a first run every stored key is cleared and only the current date is
        // kept, so hashes from earlier days stop counting as duplicates.
        if (lastLoadDate == null || !TextUtils.equals(currentDate, lastLoadDate)) {
            prefs.edit().clear().putString("date", currentDate).apply();
        }
        // Stored hashes are merged into memory; hashes already held in memory are kept, not
        // replaced.
        Set<String> set = prefs.getStringSet("cacheSet", null);
        if (set != null) {
            titleHashes.addAll(set);
        }
        lastRefreshTime = System.currentTimeMillis();
        logDebug("cacheSet size= %d", titleHashes.size());
    }

    private boolean isDuplicate(MobitechNews.News data) {
        boolean dup = false;
        if (cacheEnabled && data.getTitle() != null) {
            // Example: two documents with the same title in one response; the first adds its hash
            // and is kept, the second finds it and is skipped. Different titles that share a
            // hashCode are also treated as duplicates.
            int hash = data.getTitle().hashCode();
            dup = titleHashes.contains(String.valueOf(hash));
            if (!dup) {
                titleHashes.add(String.valueOf(hash));
            }
            logDebug("checkDuplicate dup= %s", dup);
        }
        return dup;
    }

    @Override
    public void onOpen(Context ctx, View v, FeedData data) {
        super.onOpen(ctx, v, data);
    }

    @Override
    public void onShow(Context ctx, View v, int posInBatch, FeedData data) {
        super.onShow(ctx, v, posInBatch, data);
        MobitechNews.News news = (MobitechNews.News) data.getExtraObj();
        // Items already marked shown send no ping.
        if (news == null || data.isShowed()) {
            return;
        }
        String visibleUrl = news.getVisibleUrl();
        if (!TextUtils.isEmpty(visibleUrl)) {
            // Fire-and-forget request; its outcome never reaches the feed.
            pingUrl(visibleUrl);
        }
    }

    private FeedData buildFeedData(MobitechNews.News news) {
        FeedData feedData = FeedData.createNewsData()
                .setDescription(news.getDescription())
                .setTitle(news.getTitle())
                .setUrl(news.getClickUrl())
                .setOnOpenListener(this)
                .setOnShowListener(this)
                .setExtraObj(news)
                .setSource(channelId);
        // Items without a click URL yield null and are dropped by parseResponse.
        if (feedData.getUrl() != null) {
            if (Collections.isNotEmpty(news.getThumbnails())) {
                for (MobitechNews.News.Thumbnail thumbnail : news.getThumbnails()) {
                    FeedData.Image image = new FeedData.Image(thumbnail.getUrl())
                            .setHeight(LangUtils.parseInt(thumbnail.getHeight(), 0))
                            .setWidth(LangUtils.parseInt(thumbnail.getWidth(), 0))
                            .setSize(1);
                    // Thumbnails narrower than 320 px always get size 0, including those whose
                    // width fails to parse and falls back to 0. Wider ones get size 1 when
                    // nextInt(10) returns 5 to 9, so about half the time.
                    if (image.getWidth() < 320) {
                        image.setSize(0);
                    } else {
                        image.setSize(random.nextInt(10) >= 5 ? 1 : 0);
                    }
                    feedData.addImage(image);
                }
            }
            String origin = news.getAuthor();
            // The literal text "null" is treated as a missing author. A network URL is reduced to
            // its host. A malformed URL throws in URI.create, and parseResponse then skips the item.
            if (TextUtils.isEmpty(origin) || TextUtils.equals("null", origin)) {
                origin = news.getOriginalUrl();
            }
            if (origin != null && URLUtil.isNetworkUrl(origin)) {
                URI uri = URI.create(origin);
                origin = uri.getHost();
            }
            feedData.setOrigin(Options.optString(origin, ""));
            String tag = news.getPromotedText();
            // Only when there is no promoted text: nextInt(100) below 40 gives a 40 percent chance
            // of the "Hot!" tag; otherwise the tag stays empty or null.
            if (TextUtils.isEmpty(tag) && random.nextInt(100) < 40) {
                tag = "Hot!";
            }
            feedData.setTag(tag);
            // Promoted items are marked sponsored and kept out of the cache; their creation time
            // comes from the last path segment of the click URL.
            if (news.isPromoted()) {
                feedData.setPromoteTxt("sponsored");
                feedData.setSaveCache(false);
                Uri uri = Uri.parse(feedData.getUrl());
                List<String> list = uri.getPathSegments();
                if (Collections.isEmpty(list))
                    return feedData;
                String segment = Collections.getLast(list);
                if (TextUtils.isEmpty(segment))
                    return feedData;
                // Example: a last segment "ad_12345" splits into two parts and 12345 becomes the
                // create timestamp. "ad" or "a_b_c" fail the length check, and the item is
                // returned without a timestamp or expiry.
                String[] parts = segment.split("_");
                if (parts.length != 2)
                    return feedData;
                long n = LangUtils.parseLong(parts[1]);
                feedData.setCreateTs(n);
                // One hour is 3,600,000 ms. A promoted item that isExpired then reports as expired
                // is returned as null and dropped by parseResponse.
                long expire = 60 * 60 * 1000;
                feedData.setExpire(expire);
                if (feedData.isExpired())
                    return null;
            }
            return feedData;
        }
        return null;
    }

    private void pingUrl(String url) {
        Request okRequest = new Request.Builder().url(url).build();
        // Runs asynchronously on the shared client; failures are ignored.
        httpClient.newCall(okRequest).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {

            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                // the tracking response is not evaluated, only closed
                response.close();
            }
        });
    }

    /**
     * The request's target country wins; the device country is used only when that is empty or
     * null.
     */
    private String resolveCountry(Context ctx) {

        String c = request.getTargetCountry();
        if (TextUtils.isEmpty(c))
            c = DeviceUtils.getCountry(ctx);
        return c;
    }

    private static boolean isLowDataMode(Context ctx) {
        // True when device RAM is below the fixed threshold or Wi-Fi is not connected.
        return DeviceUtils.RAM_SIZE < 2097152L | !NetworkUtils.isWifiConnected(ctx);
    }

    @Override
    protected Cancelable createCall(String tag, int count, int type, final String category, final OnRequestListener<MobitechNews> listener) {
        boolean lowDataMode = isLowDataMode(context);
        // count becomes the limit parameter, the UidKeeper uid is sent as user_id and the
        // isLowDataMode result as is_device_low.
        Call<MobitechNews> call = api.fetchNews("YOUR_APP_KEY",
                count, UidKeeper.getUid(context), resolveCountry(context), lowDataMode);
        call.enqueue(new Callback<MobitechNews>() {

            @Override
            public void onResponse(Call<MobitechNews> call, Response<MobitechNews> response) {
                // Once the provider is no longer alive, responses and failures are dropped without
                // calling the listener.
                if (isAlive()) {
                    if (response.isSuccessful()) {
                        // The page number is recorded under channelId joined to the category with
                        // an underscore, before the body is handed on.
                        PageCache.getInstance().updatePageNum(channelId + "_" + category, type);
                        MobitechNews news = response.body();
                        // The body can be null here and is passed on as it is.
                        listener.onResponse(news);
                        // An empty document list resets the uid kept by UidKeeper; a null body
                        // does not.
                        if (news != null && Collections.getSize(news.getDocuments()) == 0) {
                            UidKeeper.resetUid();
                        }
                    } else {
                        handleHttpError(response.code());
                    }
                }
            }

            @Override
            public void onFailure(Call<MobitechNews> call, Throwable t) {
                if (isAlive()) {
                    handleException(t);
                }
            }

            private void handleException(Throwable t) {
                try {
                    // An IOException maps to code -2 and any other throwable to 0. Exceptions
                    // thrown by the listener are caught and logged here.
                    if (t instanceof IOException)
                        listener.onFailure(-2, t.getMessage());
                    else
                        listener.onFailure(0, t.getMessage());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            private void handleHttpError(int code) {
                try {
                    // Non-2xx responses report their HTTP status code, for example 404, with a
                    // fixed message.
                    listener.onFailure(code, "wrong response");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
        // Wrapping the Retrofit call with the tag lets the caller cancel this request.
        return new CancelableCall(call, tag);
    }

    private static void logDebug(String message, Object... args) {
        Logger.logDebugWithTag("MobitechNewsFactory", message, args);
    }

    @Override
    public void bindItem(FeedData data) {
        // Items bound from cache are flagged and lose their open and show listeners, so this
        // provider sends no visibility ping for them.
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
    public String getFeedType() {
        return "";
    }
}
