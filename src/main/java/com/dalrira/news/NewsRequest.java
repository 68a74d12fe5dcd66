/*
 * Holds the settings a news feed load is made with: ad and feed ids, ad and news source names,
 * image cache sizes, the toast, progress and dialog factories, listeners and many on/off flags. A
 * caller makes a Builder, normally with a Context, which fills in defaults. The caller then chains
 * setters, where most fields have two interchangeable setters (setX and a plain-named x). build()
 * then copies every builder field into a NewsRequest, which offers only getters. The request holds
 * the same adMids list and extras map as the builder, not copies, so changes made through the
 * builder after build() still reach the request.
 */
package com.dalrira.news;

import android.content.Context;
import android.text.TextUtils;

import com.dalrira.news.annotation.KeepSource;
import com.dalrira.news.common.DefaultProgressDialogFactory;
import com.dalrira.news.common.DefaultToastFactory;
import com.dalrira.news.common.DialogFactory;
import com.dalrira.news.common.OnAdOpenListener;
import com.dalrira.news.common.OnAdShowListener;
import com.dalrira.news.common.OnNewsOpenListener;
import com.dalrira.news.common.OnNewsShowListener;
import com.dalrira.news.common.ProgressDialogFactory;
import com.dalrira.news.common.SimpleDialogFactory;
import com.dalrira.news.common.ToastFactory;
import com.dalrira.news.utils.Preconditions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新闻信息流加载请求
 */
@KeepSource
public class NewsRequest {

    /**
     * Values meant for adSource; Builder(Context) picks AD_SOURCE_REAPER. AD_SOURCE_TOUTIAO holds
     * the same string as NEWS_SOURCE_DFTOUTIAO, so a bare value does not show which set it came
     * from; only the field it is stored in does.
     */
    public static final String AD_SOURCE_GOOGLE_EXPRESS = "express";
    public static final String AD_SOURCE_HOLA = "hola";
    public static final String AD_SOURCE_REAPER = "reaper";
    public static final String AD_SOURCE_TOUTIAO = "dftoutiao";
    public static final String AD_SOURCE_AK = "ak";
    public static final String AD_SOURCE_QIKU = "qiku";

    /**
     * Values meant for newsSource; Builder(Context) picks NEWS_SOURCE_360.
     */
    public static final String NEWS_SOURCE_360 = "360";
    public static final String NEWS_SOURCE_ZHIZI = "zhizi";
    public static final String NEWS_SOURCE_MOBITECH = "mobitech";
    public static final String NEWS_SOURCE_DFTOUTIAO = "dftoutiao";
    public static final String NEWS_SOURCE_DFTOUTIAO2 = "dftoutiao2";

    /**
     * Values meant for area; Builder(Context) picks NEWS_AREA_DOM. Nothing in this class rejects
     * other ints.
     */
    public static final int NEWS_AREA_ABROAD = 1;
    public static final int NEWS_AREA_DOM = 2;

    /**
     * 广告id
     */
    private List<String> adMids;
    /**
     * 信息流id
     */
    private String newsMid;
    /**
     * 是否显示标题
     */
    private boolean showPageTitle;
    /**
     * 是否仅仅在wifi的情况下加载图片
     */
    private boolean loadImageInWifiOnly;
    /**
     * 客户端ip
     */
    private String clientIp;
    /**
     * 信息频道ID
     */
    private String channel;
    /**
     * 是否debug模式
     */
    private boolean debug = false;
    /**
     * Toast工厂
     */
    private ToastFactory toastFactory;
    /**
     * 进度框工厂
     */
    private ProgressDialogFactory progressDialogFactory;
    /**
     * 提示框工厂
     */
    private DialogFactory mDialogFactory;
    /**
     * 上下文
     */
    private Context applicationContext;
    /**
     * The Context exactly as handed to Builder(Context), setContext or context, which may be an
     * Activity, unlike applicationContext, which Builder(Context) takes from
     * getApplicationContext(). Holding it keeps that Context reachable as long as this request is.
     */
    private Context context;
    /**
     * 是否自动刷新在非wifi的情况下
     */
    private boolean autoRefreshWithoutWifi;
    /**
     * 是否加载广告
     */
    private boolean loadAd = true;
    /**
     * 图片缓存占用内存的大小
     */
    private long imageMemCacheSize;
    /**
     * 图片缓存占用磁盘的大小
     */
    private long imageDiskCacheSize;
    /**
     * 信息流每页新闻的数目
     */
    private int newsPageSize;
    /**
     * 拓展字段
     */
    private Map<String, Object> extras;
    /**
     * 自动关闭浏览器入口
     */
    private boolean browserAutoClose;
    /**
     * 打开新闻的监听器
     */
    private OnNewsOpenListener onNewsOpenListener;
    /**
     * 展示新闻的监听器
     */
    private OnNewsShowListener onNewsShowListener;
    /**
     * 打开广告的监听器
     */
    private OnAdOpenListener onAdOpenListener;
    /**
     * 展示广告的监听器
     */
    private OnAdShowListener onAdShowListener;
    /**
     * 缓存信息流的数目
     */
    private int feedStoreSize;
    /**
     * 缓存的广告数目
     */
    private int adStoreSize;
    /**
     * 列表单元的风格
     */
    private int newsItemStyle;
    /**
     * 广告渠道
     */
    private String adSource = AD_SOURCE_REAPER;
    /**
     * 应用的包名
     */
    private String app;
    /**
     * 自动清除已经无用的图片缓存
     */
    private boolean autoClearMem;
    /**
     * 使用ChromeCustomTab
     */
    private boolean useCustomTab;
    /**
     * 新闻渠道
     */
    private String newsSource = NEWS_SOURCE_360;
    /**
     * 新闻地区
     */
    private int area;
    /**
     * 监听生命周期
     */
    private boolean monitorLifeCycle;
    /**
     * 目标国家
     */
    private String targetCountry;
    /**
     * 第一次安装后的新手保护时间
     */
    private long noviceTime;
    /**
     *  是否忽略在线配置
     */
    private boolean ignoreConfig;
    /**
     * 是否自动取新闻数据
     */
    private boolean autoLoad;


    /**
     * Every field is copied by plain assignment, so the field initializers above (debug false,
     * loadAd true, the reaper ad source, the 360 news source) are always replaced. A request from
     * the no-arg Builder therefore has loadAd false and null adSource and newsSource.
     */
    private NewsRequest(Builder builder) {
        // The builder's own list, not a copy: an addAdMid on the builder after build() adds to
        // this request as well.
        adMids = builder.adMids;
        newsMid = builder.newsMid;
        showPageTitle = builder.showPageTitle;
        loadImageInWifiOnly = builder.loadImageInWifiOnly;
        clientIp = builder.clientIp;
        channel = builder.channel;
        toastFactory = builder.toastFactory;
        progressDialogFactory = builder.progressDialogFactory;
        mDialogFactory = builder.mDialogFactory;

        debug = builder.debug;
        applicationContext = builder.applicationContext;
        context = builder.context;
        autoRefreshWithoutWifi = builder.autoRefreshWithoutWifi;
        loadAd = builder.loadAd;
        imageMemCacheSize = builder.imageMemCacheSize;
        imageDiskCacheSize = builder.imageDiskCacheSize;
        newsPageSize = builder.newsPageSize;
        // Shared with the builder in the same way, so a putExtra after build() shows up here too.
        extras = builder.extras;
        browserAutoClose = builder.browserAutoClose;
        onNewsOpenListener = builder.onNewsOpenListener;
        onNewsShowListener = builder.onNewsShowListener;
        onAdOpenListener = builder.onAdOpenListener;
        onAdShowListener = builder.onAdShowListener;
        feedStoreSize = builder.feedStoreSize;
        adStoreSize = builder.adStoreSize;
        newsItemStyle = builder.newsItemStyle;
        adSource = builder.adSource;
        app = builder.app;
        autoClearMem = builder.autoClearMem;
        useCustomTab = builder.useCustomTab;
        newsSource = builder.newsSource;
        area = builder.area;
        monitorLifeCycle = builder.monitorLifeCycle;
        targetCountry =  builder.targetCountry;
        noviceTime = builder.noviceTime;
        ignoreConfig = builder.ignoreConfig;
        autoLoad = builder.autoLoad;
    }

    public boolean isAutoLoad() {
        return autoLoad;
    }

    public boolean isIgnoreConfig() {
        return ignoreConfig;
    }

    public boolean isUseCustomTab() {
        return useCustomTab;
    }

    /**
     * 获取目标国家
     * @return
     */
    public String getTargetCountry() {
        // Null unless set; no Builder constructor gives it a default.
        return targetCountry;
    }

    /**
     * 是否自动清除图片缓存
     * @return
     */
    public boolean isAutoClearMem() {
        return autoClearMem;
    }

    /**
     * 获取对话框工厂
     * @return
     */
    public DialogFactory getDialogFactory() {
        return mDialogFactory;
    }

    /**
     * 返回信息流展示回调
     * @return
     */
    public OnNewsShowListener getOnNewsShowListener() {
        return onNewsShowListener;
    }

    /**
     * 返回广告打开回调
     * @return
     */
    public OnAdOpenListener getOnAdOpenListener() {
        return onAdOpenListener;
    }

    /**
     * 返回广告展示回调
     * @return
     */
    public OnAdShowListener getOnAdShowListener() {
        return onAdShowListener;
    }

    /**
     * 是否监听生命周期
     * @return
     */
    public boolean isMonitorLifeCycle() {
        return monitorLifeCycle;
    }

    /**
     * 获取应用包名
     * @return
     */
    public String getApp() {
        return app;
    }

    /**
     * Unlike getApplicationContext(), this returns the Context as given, which may be an Activity.
     */
    public Context getContext() {
        return context;
    }

    /**
     * 获取新闻item样式
     * @return
     */
    public int getNewsItemStyle() {
        return newsItemStyle;
    }

    /**
     * 返回缓存信息流的数目
     * @return
     */
    public int getFeedStoreSize() {
        return feedStoreSize;
    }

    /**
     * 返回广告位id
     * @return
     */
    public List<String> getAdMids() {
        // Returns the live list, so adding to it changes this request and the builder it came
        // from.
        return adMids;
    }

    /**
     * 获取渠道标识
     * @return
     */
    public String getChannel() {
        return channel;
    }

    /**
     * 获取客户端ip地址
     * @return
     */
    public String getClientIp() {
        return clientIp;
    }

    /**
     * 是否仅仅在wifi情况下加载图片
     * @return
     */
    public boolean isLoadImageInWifiOnly() {
        return loadImageInWifiOnly;
    }

    /**
     * 是否显示标题栏
     * @return
     */
    public boolean isShowPageTitle() {
        return showPageTitle;
    }

    /**
     * 返回进度框工厂
     * @return
     */
    public ProgressDialogFactory getProgressDialogFactory() {
        return progressDialogFactory;
    }

    /**
     * 返回Toast工厂类
     */
    public ToastFactory getToastFactory() {
        return toastFactory;
    }

    /**
     * 是否是调试模式
     *
     * @return
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * 获取application context
     *
     * @return
     */
    public Context getApplicationContext() {
        // From Builder(Context) this is context.getApplicationContext(); setApplicationContext or
        // applicationContext can put any Context here instead.
        return applicationContext;
    }

    /**
     * 是否支持自动刷新在非wifi的情况下
     *
     * @return
     */
    public boolean isAutoRefreshWithoutWifi() {
        return autoRefreshWithoutWifi;
    }

    /**
     * 获取当前使用的广告渠道
     *
     * @return
     */
    public String getAdSource() {
        return adSource;
    }

    /**
     * True by default only through Builder(Context); the no-arg Builder leaves it false.
     */
    public boolean isLoadAd() {
        return loadAd;
    }

    /**
     * 获取图片缓存最大的占用空间
     *
     * @return
     */
    public long getImageDiskCacheSize() {
        // Builder(Context) sets 200 * 1024 * 1024 = 209,715,200, labelled 200MB there.
        return imageDiskCacheSize;
    }

    /**
     * 获取内存缓存的尺寸
     *
     * @return
     */
    public long getImageMemCacheSize() {
        // Builder(Context) sets 50 * 1024 * 1024 = 52,428,800, labelled 50MB there.
        return imageMemCacheSize;
    }

    /**
     * 获取当前的新闻渠道
     *
     * @return
     */
    public String getNewsSource() {
        return newsSource;
    }

    /**
     * 获取扩展字段
     *
     * @return
     */
    public Map<String, Object> getExtras() {
        // The live map, shared with the builder; null if the no-arg Builder was used without
        // extras(...) or setExtras(...).
        return extras;
    }

    /**
     * 获取String类型的扩展字段
     *
     * @param key 字段名
     * @return
     */
    public String getStringExtra(String key) {
        // An absent key gives null; a value of another type makes the cast throw
        // ClassCastException. With a null extras map the lookup throws NullPointerException.
        return (String) extras.get(key);
    }

    /**
     * 获取拓展字段
     *
     * @param key
     * @return
     */
    public Object getExtra(String key) {
        // Same lookup without the cast, so any value type comes back; it still needs a non-null
        // extras map.
        return extras.get(key);
    }

    /**
     * 获取信息流id
     * @return
     */
    public String getNewsMid() {
        return newsMid;
    }

    /**
     * 获取页尺寸
     *
     * @return
     */
    public int getNewsPageSize() {
        // No Builder constructor sets this, so it stays 0 unless newsPageSize or setNewsPageSize
        // was called.
        return newsPageSize;
    }

    /**
     * 是否在关闭新闻后，关闭浏览器入口
     *
     * @return
     */
    public boolean isBrowserAutoClose() {
        return browserAutoClose;
    }

    /**
     * 获取信息流打开回调
     * @return
     */
    public OnNewsOpenListener getOnNewsOpenListener() {
        return onNewsOpenListener;
    }

    /**
     * 获取缓存的广告数目
     * @return
     */
    public int getAdStoreSize() {
        // Also 0 unless set; of the two store sizes only feedStoreSize gets a default (1000).
        return adStoreSize;
    }

    /**
     * 获取新闻地区
     * @return
     */
    public int getArea() {
        return area;
    }

    /**
     * 第一次安装的新手保护时间
     * @return
     */
    public long getNoviceTime() {
        // Builder(Context) sets -100L; the no-arg Builder leaves 0.
        return noviceTime;
    }

    /**
     * Prints only 15 fields. Listeners, factories, contexts, store sizes, area, app and the
     * remaining flags are left out, so two requests can print the same yet differ. String fields
     * and adMids are wrapped in single quotes, so a null prints as 'null'.
     */
    @Override
    public String toString() {
        return "\n{" +
                "\n   adMids= '" + adMids + "', " +
                "\n   newsMid= '" + newsMid + "', " +
                "\n   showPageTitle= " + showPageTitle +
                ", \n   loadImageInWifiOnly= " + loadImageInWifiOnly +
                ", \n   clientIp= '" + clientIp + "', " +
                "\n   channel= '" + channel + "', " +
                "\n   debug= " + debug +
                ", \n   autoRefreshWithoutWifi= " + autoRefreshWithoutWifi +
                ", \n   loadAd= " + loadAd +
                ", \n   imageMemCacheSize= " + imageMemCacheSize +
                ", \n   imageDiskCacheSize= " + imageDiskCacheSize +
                ", \n   newsPageSize= " + newsPageSize +
                ", \n   extras= " + extras +
                ", \n   adSource= '" + adSource + "', " +
                "\n   newsSource= '" + newsSource + "'" +
                "\n}";
    }

    /**
     * Whichever of a setter pair runs last wins, since both assign the same field. Only
     * Builder(Context) fills defaults and creates the adMids list and extras map.
     */
    @KeepSource
    public static class Builder {
        /**
         * 广告id
         */
        private List<String> adMids;
        /**
         * 信息流id
         */
        private String newsMid;
        /**
         * 是否显示标题栏
         */
        private boolean showPageTitle;
        /**
         * 是否在只有wifi的情况下加载图片
         */
        private boolean loadImageInWifiOnly;
        /**
         * 客户端的Ip地址
         */
        private String clientIp;
        /**
         * 信息频道id
         */
        private String channel;
        /**
         * 是否是debug模式
         */
        private boolean debug;
        /**
         * toast 工厂类
         */
        private ToastFactory toastFactory;
        /**
         * 进度框工厂
         */
        private ProgressDialogFactory progressDialogFactory;
        /**
         * 提示框工厂
         */
        private DialogFactory mDialogFactory;
        /**
         * 上下文
         */
        private Context applicationContext;
        /**
         * Kept beside applicationContext. Builder(Context) sets both, while setContext and context
         * change only this one.
         */
        private Context context;
        /**
         * 是否在非wifi情况下自动刷新信息流
         */
        private boolean autoRefreshWithoutWifi;
        /**
         * 广告渠道
         */
        private String adSource;
        /**
         * 应用包名
         */
        private String app;
        /**
         * 新闻渠道
         */
        private String newsSource;
        /**
         * 是否加载广告
         */
        private boolean loadAd;
        /**
         * 内存缓存的尺寸
         */
        private long imageMemCacheSize;
        /**
         * 磁盘缓存尺寸
         */
        private long imageDiskCacheSize;
        /**
         * 新闻页的size
         */
        private int newsPageSize;
        /**
         * 扩展字段
         */
        private Map<String, Object> extras;
        /**
         * 是否在关闭新闻后自动退出浏览器
         */
        private boolean browserAutoClose;
        /**
         * 信息流打开监听
         */
        private OnNewsOpenListener onNewsOpenListener;
        /**
         * 信息流展示监听
         */
        private OnNewsShowListener onNewsShowListener;
        /**
         * 广告打开监听
         */
        private OnAdOpenListener onAdOpenListener;
        /**
         * 广告展示监听
         */
        private OnAdShowListener onAdShowListener;
        /**
         * 缓存信息流的数目
         */
        private int feedStoreSize;
        /**
         * 缓存的广告数目
         */
        private int adStoreSize;
        /**
         * 列表单元的ui样式
         */
        private int newsItemStyle;

        /**
         * 是否自动清除图片的缓存
         */
        private boolean autoClearMem;
        /**
         * 新闻的地区
         */
        private int area;
        /**
         * 是否监听生命周期
         */
        private boolean monitorLifeCycle;
        /**
         * 使用ChromeCustomTab
         */
        private boolean useCustomTab;
        /**
         * 目标国家
         */
        private String targetCountry;
        /**
         * 第一次安装的新手保护时间
         */
        private long noviceTime;
        /**
         *  是否忽略在线配置
         */
        private boolean ignoreConfig;
        /**
         * 是否自动载入新闻数据
         */
        private boolean autoLoad;


        /**
         * Leaves every field at its Java default: null references, false and 0. adMids and extras
         * stay null, so setAdMid, adMid, addAdMid and putExtra need a collection from adMids(...)
         * or extras(...)/setExtras(...) first, or they throw NullPointerException.
         */
        public Builder() {
        }

        /**
         * The context must be non-null: it is checked first because the next lines call
         * getApplicationContext() and getPackageName() on it.
         */
        public Builder(Context context) {
            Preconditions.assertNotNull("the context can not be null", context);
            // The application Context is kept apart from the given one, which may be an Activity.
            this.applicationContext = context.getApplicationContext();
            this.context = context;
            adMids = new ArrayList<>();
            toastFactory = new DefaultToastFactory();
            progressDialogFactory = new DefaultProgressDialogFactory();
            mDialogFactory = new SimpleDialogFactory();
            adSource = AD_SOURCE_REAPER;
            newsSource = NEWS_SOURCE_360;
            loadAd = true;
            // Both products are computed in int and only then widened to long; 52,428,800 and
            // 209,715,200 are well below Integer.MAX_VALUE (2,147,483,647). Factors that pushed a
            // product past that limit would overflow before the widening.
            imageMemCacheSize = 50 * 1024 * 1024; // 50MB
            imageDiskCacheSize = 200 * 1024 * 1024; // 200MB
            autoRefreshWithoutWifi = true;
            extras = new HashMap<>();
            browserAutoClose = false;
            // Only the feed store gets a size here. adStoreSize, newsPageSize, autoClearMem,
            // ignoreConfig, showPageTitle, loadImageInWifiOnly, debug, targetCountry, clientIp,
            // channel, newsMid and all listeners keep Java defaults.
            feedStoreSize = 1000;
            newsItemStyle = 1;
            // Defaults to the package name of the given Context; setApp or app replace it.
            app = context.getPackageName();
            area = NEWS_AREA_DOM;
            monitorLifeCycle = true;
            useCustomTab = true;
            noviceTime = -100L;
            autoLoad = true;
        }

        /**
         * Starts true only through Builder(Context); the no-arg Builder leaves it false.
         */
        public Builder setAutoLoad(boolean autoLoad) {
            this.autoLoad = autoLoad;
            return this;
        }

        public Builder setIgnoreConfig(boolean ignoreConfig) {
            this.ignoreConfig = ignoreConfig;
            return this;
        }

        public Builder setNoviceTime(long noviceTime) {
            this.noviceTime = noviceTime;
            return this;
        }

        public Builder setUseCustomTab(boolean useCustomTab) {
            this.useCustomTab = useCustomTab;
            return this;
        }

        public Builder setTargetCountry(String targetCountry) {
            this.targetCountry = targetCountry;
            return this;
        }

        public Builder setAutoClearMem(boolean autoClearMem) {
            this.autoClearMem = autoClearMem;
            return this;
        }

        public Builder setAdStoreSize(int adStoreSize) {
            this.adStoreSize = adStoreSize;
            return this;
        }

        public Builder setDialogFactory(DialogFactory mDialogFactory) {
            this.mDialogFactory = mDialogFactory;
            return this;
        }

        public Builder setOnNewsShowListener(OnNewsShowListener onNewsShowListener) {
            this.onNewsShowListener = onNewsShowListener;
            return this;
        }

        public Builder setOnAdOpenListener(OnAdOpenListener onAdOpenListener) {
            this.onAdOpenListener = onAdOpenListener;
            return this;
        }

        public Builder setOnAdShowListener(OnAdShowListener onAdShowListener) {
            this.onAdShowListener = onAdShowListener;
            return this;
        }

        public Builder setMonitorLifeCycle(boolean monitorLifeCycle) {
            this.monitorLifeCycle = monitorLifeCycle;
            return this;
        }

        public Builder setApp(String app) {
            this.app = app;
            return this;
        }

        public Builder setNewsItemStyle(int newsItemStyle) {
            this.newsItemStyle = newsItemStyle;
            return this;
        }

        /**
         * No bound is checked; 0 and negative values are stored as given.
         */
        public Builder setFeedStoreSize(int feedStoreSize) {
            this.feedStoreSize = feedStoreSize;
            return this;
        }

        /**
         * Appends rather than replaces. TextUtils.isEmpty skips null and "", while duplicates are
         * kept: setAdMid("a"), setAdMid(""), setAdMid("a") leaves [a, a].
         */
        public Builder setAdMid(String adMid) {
            if (!TextUtils.isEmpty(adMid)) {
                this.adMids.add(adMid);
            }
            return this;
        }

        public Builder setShowPageTitle(boolean showPageTitle) {
            this.showPageTitle = showPageTitle;
            return this;
        }

        public Builder setLoadImageInWifiOnly(boolean loadImageInWifiOnly) {
            this.loadImageInWifiOnly = loadImageInWifiOnly;
            return this;
        }

        public Builder setClientIp(String clientIp) {
            this.clientIp = clientIp;
            return this;
        }

        public Builder setChannel(String channel) {
            // Checked through Preconditions.assertNotNull, as setApplicationContext does;
            // channel(...) assigns the same field without that call.
            Preconditions.assertNotNull(channel);
            this.channel = channel;
            return this;
        }

        public Builder setToastFactory(ToastFactory toastFactory) {
            this.toastFactory = toastFactory;
            return this;
        }

        public Builder setProgressDialogFactory(ProgressDialogFactory progressDialogFactory) {
            this.progressDialogFactory = progressDialogFactory;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setApplicationContext(Context applicationContext) {
            // The value goes to Preconditions.assertNotNull first; applicationContext(...) stores
            // the same field without that call. Neither setter calls getApplicationContext() on
            // its argument the way Builder(Context) does.
            Preconditions.assertNotNull(applicationContext);
            this.applicationContext = applicationContext;
            return this;
        }

        public Builder setAutoRefreshWithoutWifi(boolean autoRefreshWithoutWifi) {
            this.autoRefreshWithoutWifi = autoRefreshWithoutWifi;
            return this;
        }

        public Builder setAdSource(@AdSource String adSource) {
            this.adSource = adSource;
            return this;
        }

        public Builder setLoadAd(boolean loadAd) {
            this.loadAd = loadAd;
            return this;
        }

        /**
         * Can be called more than once. Each request gets the builder's current adMids list and
         * extras map, so requests built from one Builder share those collections.
         */
        public NewsRequest build() {
            return new NewsRequest(this);
        }

        public Builder adMid(String adMid) {
            if (!TextUtils.isEmpty(adMid)) {
                this.adMids.add(adMid);
            }
            return this;
        }

        /**
         * Same as setAdMid and adMid: empty ids are skipped and the rest are appended.
         */
        public Builder addAdMid(String adMid) {
            if (!TextUtils.isEmpty(adMid)) {
                this.adMids.add(adMid);
            }
            return this;
        }

        public Builder newsMid(String newsMid) {
            this.newsMid = newsMid;
            return this;
        }

        public Builder showPageTitle(boolean showPageTitle) {
            this.showPageTitle = showPageTitle;
            return this;
        }

        public Builder loadImageInWifiOnly(boolean loadImageInWifiOnly) {
            this.loadImageInWifiOnly = loadImageInWifiOnly;
            return this;
        }

        public Builder clientIp(String clientIp) {
            this.clientIp = clientIp;
            return this;
        }

        public Builder channel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder toastFactory(ToastFactory toastFactory) {
            this.toastFactory = toastFactory;
            return this;
        }

        public Builder progressDialogFactory(ProgressDialogFactory progressDialogFactory) {
            this.progressDialogFactory = progressDialogFactory;
            return this;
        }

        public Builder mDialogFactory(DialogFactory mDialogFactory) {
            this.mDialogFactory =  mDialogFactory;
            return this;
        }

        /**
         * A third way to set mDialogFactory, beside setDialogFactory and mDialogFactory(...); the
         * last call wins.
         */
        public Builder alertDialogFactory(DialogFactory mDialogFactory) {
            this.mDialogFactory =  mDialogFactory;
            return this;
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        /**
         * Unlike setApplicationContext, this stores null without any check.
         */
        public Builder applicationContext(Context applicationContext) {
            this.applicationContext = applicationContext;
            return this;
        }

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder autoRefreshWithoutWifi(boolean autoRefreshWithoutWifi) {
            this.autoRefreshWithoutWifi = autoRefreshWithoutWifi;
            return this;
        }

        public Builder adSource(String adSource) {
            this.adSource = adSource;
            return this;
        }

        public Builder app(String app) {
            this.app = app;
            return this;
        }

        public Builder autoClearMem(boolean autoClearMem) {
            this.autoClearMem = autoClearMem;
            return this;
        }

        public Builder useCustomTab(boolean useCustomTab) {
            this.useCustomTab = useCustomTab;
            return this;
        }

        public Builder newsSource(String newsSource) {
            this.newsSource = newsSource;
            return this;
        }

        /**
         * Same field as area(...); nothing limits the value to the two NEWS_AREA constants.
         */
        public Builder setArea(@NewsArea int area) {
            this.area = area;
            return this;
        }

        public Builder area(@NewsArea int area) {
            this.area = area;
            return this;
        }

        public Builder monitorLifeCycle(boolean monitorLifeCycle) {
            this.monitorLifeCycle = monitorLifeCycle;
            return this;
        }

        public Builder targetCountry(String targetCountry) {
            this.targetCountry = targetCountry;
            return this;
        }

        public Builder noviceTime(long noviceTime) {
            this.noviceTime = noviceTime;
            return this;
        }

        public Builder ignoreConfig(boolean ignoreConfig) {
            this.ignoreConfig = ignoreConfig;
            return this;
        }

        public Builder autoLoad(boolean autoLoad) {
            this.autoLoad = autoLoad;
            return this;
        }

        public Builder loadAd(boolean loadAd) {
            this.loadAd = loadAd;
            return this;
        }

        public Builder imageMemCacheSize(long imageMemCacheSize) {
            this.imageMemCacheSize = imageMemCacheSize;
            return this;
        }

        public Builder imageDiskCacheSize(long imageDiskCacheSize) {
            this.imageDiskCacheSize = imageDiskCacheSize;
            return this;
        }

        public Builder newsPageSize(int newsPageSize) {
            this.newsPageSize = newsPageSize;
            return this;
        }

        /**
         * Stores the caller's map itself, so later putExtra calls write into it. An unmodifiable
         * map makes putExtra throw UnsupportedOperationException, and null makes it throw
         * NullPointerException.
         */
        public Builder extras(Map<String, Object> extras) {
            this.extras = extras;
            return this;
        }

        public Builder browserAutoClose(boolean browserAutoClose) {
            this.browserAutoClose = browserAutoClose;
            return this;
        }

        public Builder onNewsOpenListener(OnNewsOpenListener onNewsOpenListener) {
            this.onNewsOpenListener = onNewsOpenListener;
            return this;
        }

        public Builder onNewsShowListener(OnNewsShowListener onNewsShowListener) {
            this.onNewsShowListener = onNewsShowListener;
            return this;
        }

        public Builder onAdOpenListener(OnAdOpenListener onAdOpenListener) {
            this.onAdOpenListener = onAdOpenListener;
            return this;
        }

        public Builder onAdShowListener(OnAdShowListener onAdShowListener) {
            this.onAdShowListener = onAdShowListener;
            return this;
        }

        public Builder feedStoreSize(int feedStoreSize) {
            this.feedStoreSize = feedStoreSize;
            return this;
        }

        public Builder adStoreSize(int adStoreSize) {
            this.adStoreSize = adStoreSize;
            return this;
        }

        public Builder newsItemStyle(int newsItemStyle) {
            this.newsItemStyle = newsItemStyle;
            return this;
        }

        public Builder setNewsSource(@NewsSource String newsSource) {
            this.newsSource = newsSource;
            return this;
        }

        public Builder setImageDiskCacheSize(long imageDiskCacheSize) {
            this.imageDiskCacheSize = imageDiskCacheSize;
            return this;
        }

        public Builder setImageMemCacheSize(long imageMemCacheSize) {
            this.imageMemCacheSize = imageMemCacheSize;
            return this;
        }

        public Builder setExtras(Map<String, Object> extras) {
            this.extras = extras;
            return this;
        }

        /**
         * Writes into whichever map is current. With the HashMap from Builder(Context), a repeated
         * key replaces the old value, and null keys and values are allowed.
         */
        public Builder putExtra(String key, Object value) {
            this.extras.put(key, value);
            return this;
        }

        public String getNewsMid() {
            return newsMid;
        }

        public Builder setNewsMid(String newsMid) {
            this.newsMid = newsMid;
            return this;
        }

        /**
         * Swaps in the caller's list itself, so later addAdMid calls add to it. Passing null makes
         * those calls throw.
         */
        public Builder adMids(List<String> adMids) {
            this.adMids = adMids;
            return this;
        }

        /**
         * The live list; edits through it also reach requests already built from this builder.
         */
        public List<String> getAdMids() {
            return adMids;
        }

        public String getAdSource() {
            return adSource;
        }

        public Context getApplicationContext() {
            return applicationContext;
        }

        public boolean isAutoRefreshWithoutWifi() {
            return autoRefreshWithoutWifi;
        }

        public String getChannel() {
            return channel;
        }

        public String getClientIp() {
            return clientIp;
        }

        public boolean isDebug() {
            return debug;
        }

        public Map<String, Object> getExtras() {
            return extras;
        }

        public long getImageDiskCacheSize() {
            return imageDiskCacheSize;
        }

        public long getImageMemCacheSize() {
            return imageMemCacheSize;
        }

        public boolean isLoadAd() {
            return loadAd;
        }

        public boolean isLoadImageInWifiOnly() {
            return loadImageInWifiOnly;
        }

        public String getNewsSource() {
            return newsSource;
        }

        public ProgressDialogFactory getProgressDialogFactory() {
            return progressDialogFactory;
        }

        public boolean isShowPageTitle() {
            return showPageTitle;
        }

        public ToastFactory getToastFactory() {
            return toastFactory;
        }

        public int getNewsPageSize() {
            return newsPageSize;
        }

        /**
         * No bound is checked; the built request returns whatever is stored here.
         */
        public Builder setNewsPageSize(int newsPageSize) {
            this.newsPageSize = newsPageSize;
            return this;
        }

        public Builder setBrowserAutoClose(boolean browserAutoClose) {
            this.browserAutoClose = browserAutoClose;
            return this;
        }

        public Builder setOnNewsOpenListener(OnNewsOpenListener onNewsOpenListener) {
            this.onNewsOpenListener = onNewsOpenListener;
            return this;
        }

        /**
         * Changes only context. applicationContext keeps whatever Builder(Context) derived, so the
         * two may then come from different Contexts.
         */
        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }
    }

    /**
     * AdSource, NewsSource and NewsArea declare no members and no value set, so they mark
     * parameters without checking them. CLASS retention keeps them in the class file but out of
     * reach of runtime reflection.
     */
    @Retention(RetentionPolicy.CLASS)
    @KeepSource
    @interface AdSource {
    }

    /**
     * Marks setNewsSource's parameter only; newsSource(...) takes the same value unmarked.
     */
    @Retention(RetentionPolicy.CLASS)
    @KeepSource
    @interface NewsSource {
    }

    /**
     * Marks the area parameters of setArea and area(...), with no check of the int.
     */
    @Retention(RetentionPolicy.CLASS)
    @KeepSource
    @interface NewsArea {
    }

}
