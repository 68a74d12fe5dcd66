/*
 * Chooses and keeps the ad factory and the news provider for one request, based on the configured
 * news source and the request's ad source. getAdFactory maps an ad source key to one of six
 * AdFactory subclasses. For every key except dftoutiao it first uses Class.forName to check that
 * the matching SDK class is on the classpath. getNewsFactory walks a fallback chain of news
 * providers until one constructs. Both keep the instances they create in lists of weak references,
 * looked up by slotId or channelId, so a repeated source reuses a live instance instead of
 * constructing a new one. getNewsFactory only looks up or builds when the source key differs from
 * the one chosen last; otherwise it returns the provider it already holds.
 */
package com.dalrira.news.feed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dalrira.news.NewsRequest;
import com.dalrira.news.config.NewsConfigManager;
import com.dalrira.news.feed.ak.AkAdFactory;
import com.dalrira.news.feed.reaper.ReaperAdFactory;
import com.dalrira.news.feed.google.GoogleAdFactory;
import com.dalrira.news.feed.hola.HolaAdFactory;
import com.dalrira.news.feed.mobitech.MobitechNewsFactory;
import com.dalrira.news.feed.qihoo.QihooNewsFactory;
import com.dalrira.news.feed.qiku.QikuAdFactory;
import com.dalrira.news.feed.toutiao.ToutiaoNewsFactory;
import com.dalrira.news.feed.toutiao2.ToutiaoNewsFactory2;
import com.dalrira.news.feed.toutiaoad.ToutiaoAdFactory;
import com.dalrira.news.feed.zhizi.ZhiziNewsFactory;
import com.dalrira.news.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FeedFactory {
    private static final String TAG = "FeedFactory";

    private NewsRequest request;
    private NewsConfigManager config;

    private AdFactory adFactory;
    private NewsFeedProvider newsFactory;

    /**
     * Keys chosen last; currentNewsSource decides whether getNewsFactory does any work at all.
     */
    private String currentNewsSource;
    private String currentAdSource;

    /**
     * Weak references, so a factory nobody else holds can be collected; after that its entry is
     * skipped by the lookups but stays in the list.
     */
    private List<WeakReference<NewsFeedProvider>> newsFactoryPool;
    private List<WeakReference<AdFactory>> adFactoryPool;

    private Context appContext;

    /**
     * Created only when logging is enabled; otherwise it stays null.
     */
    private Handler mainHandler;

    public FeedFactory(NewsRequest request, NewsConfigManager config) {

        if (Logger.logEnabled) {
            mainHandler = new Handler(Looper.getMainLooper());
        }


        this.appContext = request.getApplicationContext();

        this.config = config;
        this.request = request;

        newsFactoryPool = new ArrayList<WeakReference<NewsFeedProvider>>();
        adFactoryPool = new ArrayList<WeakReference<AdFactory>>();

    }

    /**
     * Returns the first live factory whose slotId equals source, or null. TextUtils.equals counts
     * two nulls as equal, so a null source matches a factory with a null slotId.
     */
    private AdFactory findAdFactoryInPool(String source) {
        AdFactory f = null;
        for (WeakReference<AdFactory> reference : adFactoryPool) {
            AdFactory factory = reference.get();
            if (factory != null) {
                if (TextUtils.equals(source, factory.slotId)) {
                    f = factory;
                    break;
                }
            }
        }
        return f;
    }

    /**
     * Same lookup as findAdFactoryInPool, keyed on channelId instead.
     */
    private NewsFeedProvider findNewsFactoryInPool(String source) {
        NewsFeedProvider feedProvider = null;
        for (WeakReference<NewsFeedProvider> reference : newsFactoryPool) {
            NewsFeedProvider factory = reference.get();
            if (factory != null) {
                if (TextUtils.equals(source, factory.channelId)) {
                    feedProvider = factory;
                    break;
                }
            }
        }
        return feedProvider;
    }

    /**
     * Returns the adFactory field. When ads are off for the request or in config, no lookup runs
     * and whatever factory was chosen earlier, possibly null, is returned.
     */
    public AdFactory getAdFactory() {

        String curr = config.getNewsSource(request.getNewsSource());
        String adSource = request.getAdSource();


        // Both dftoutiao news sources force the dftoutiao ad source below, whatever the request
        // asked for.
        boolean isDFToutiaoOrToutiao2Source = TextUtils.equals(curr, "dftoutiao") || TextUtils.equals(curr, "dftoutiao2");
        // 两种新闻源目前共用一个头条广告源
        if (isDFToutiaoOrToutiao2Source && !TextUtils.equals(currentAdSource, "dftoutiao")) {
            // 强制调整currentAdSource值触发新建新的AdFactory
            currentAdSource = null;
        }

        //----广告相关逻辑---

        if (request.isLoadAd() && config.isAdSwitchOpen()) {
            if (isDFToutiaoOrToutiao2Source) {
                adSource = "dftoutiao";
            }

            // A pool miss sets adFactory to null, so an ad source key that none of the branches
            // below handles ends with null being returned.
            adFactory = findAdFactoryInPool(adSource);
            if (adFactory != null) {
                Logger.logDebugWithTag(TAG, "findFromAdFactoryPool :%s" , adFactory);
            } else {
                // 每个广告源先用Class.forName确认其SDK存在，不存在时抛异常跳过

                if (TextUtils.equals(adSource, "ak")) {
                    // Set before the SDK check, so it records the requested key even when the
                    // class is missing and adFactory stays null; the other branches do the same.
                    currentAdSource = "ak";
                    try {
                        // Class.forName throws ClassNotFoundException when the SDK class is
                        // absent; the catch logs it and leaves adFactory null.
                        Class.forName("com.ak.android.shell.AKAD");

                        adFactory = new AkAdFactory(appContext, config, request);
                        Logger.logDebugWithTag(TAG, "AdFactory = AkAdFactory");
                    } catch (Exception e) {
                        Logger.logErrorWithTag(TAG, "AKAD not found");
                    }
                }



                //:是否是奇酷的广告源
                if (TextUtils.equals(adSource, "qiku")) {
                    currentAdSource = "qiku";
                    try {
                        Class.forName("com.dalrira.adv.QikuAdv");
                        adFactory = new QikuAdFactory(appContext, config, request);
                        Logger.logDebugWithTag(TAG, "AdFactory = QikuAdFactory");
                    } catch (Exception e) {
                        Logger.logErrorWithTag(TAG, "QikuAdv not found");
                    }
                }

                // 谷歌广告
                if (TextUtils.equals(adSource, "express")) {
                    currentAdSource = "express";
                    try {
                        Class.forName("com.google.android.gms.ads.NativeExpressAdView");
                        adFactory = new GoogleAdFactory(appContext, config, request);
                        Logger.logDebugWithTag(TAG, "AdFactory = GoogleAdFactory");
                    } catch (Exception e) {
                        Logger.logErrorWithTag(TAG, "google NativeExpressAd not found");
                    }
                }

                //hola
                if (TextUtils.equals(adSource, "hola")) {
                    currentAdSource = "hola";
                    try {
                        Class.forName("com.holaverse.ad.AdManager");
                        adFactory = new HolaAdFactory(appContext, config, request);
                        Logger.logDebugWithTag(TAG, "AdFactory = HolaAdFactory");
                    } catch (Exception e) {
                        Logger.logErrorWithTag(TAG, "AdManager not found");
                    }
                }

                //头条
                if (TextUtils.equals(adSource, "dftoutiao")) {
                    currentAdSource = "dftoutiao";
                    // This source has no SDK presence check and is constructed directly.
                    adFactory = new ToutiaoAdFactory(appContext, config, request);
                    Logger.logDebugWithTag(TAG, "AdFactory = ToutiaoAdFactory");
                }


                if (TextUtils.equals(adSource, "reaper")) {
                    currentAdSource = "reaper";
                    try {
                        Class.forName("com.fighter.loader.ReaperInit");
                        adFactory = new ReaperAdFactory(appContext, config, request);
                        Logger.logDebugWithTag(TAG, "AdFactory = ReaperAdFactory");
                    } catch (Exception e) {
                        Logger.logErrorWithTag(TAG, "ReaperInit not found");
                    }
                }

                // Only factories that were built go into the pool, so a missing SDK is checked
                // again on the next call.
                if (adFactory != null) {
                    adFactoryPool.add(new WeakReference<AdFactory>(adFactory));
                }
            }
        }

        Logger.logDebugWithTag(TAG, "getAdFactory()= %s" , adFactory);
        return adFactory;
    }

    /**
     * Works on the source key after the reset below. If that key matches currentNewsSource, the
     * held provider is returned unchanged; otherwise the pool is searched and then the fallback
     * chain runs.
     */
    public NewsFeedProvider getNewsFactory() {
        String curr = config.getNewsSource(request.getNewsSource());
        if (TextUtils.equals(curr, currentNewsSource)) {
            Logger.logDebugWithTag(TAG, "news source not changed; source = %s" , curr);
        } else {
            Logger.logDebugWithTag(TAG,"news source changed; new source = %s, old source =%s" ,curr, currentNewsSource);
        }

        //dom
        String[] areaDom = {"dftoutiao", "dftoutiao2", "zhizi", "360"};
        // Any key outside this list becomes 360 unless the request is in debug mode, so mobitech
        // can only be reached in debug.
        boolean isSourceAtNationalRegion = false;
        for (String type : areaDom) {
            if (TextUtils.equals(type, curr)) {
                isSourceAtNationalRegion = true;
                break;
            }
        }

        // source未在域内时，debug状态下保留原source，否则重置为360
        if (!isSourceAtNationalRegion){
            Logger.logDebugWithTag(TAG, "source %s not allowed in AREA_DOM,will reset to default" , curr);
            if (!request.isDebug()) {
                curr = "360";
            }
        }

        //只有新闻源切换才重新load新闻，否则直接走之前的逻辑
        if (!TextUtils.equals(curr, currentNewsSource)) {
            // A pool hit leaves the stored config source as it was.
            newsFactory = findNewsFactoryInPool(curr);
            if (newsFactory != null) {
                Logger.logDebugWithTag(TAG, "findFromNewsFactoryPool :%s", newsFactory);
                currentNewsSource = curr;
            } else {
                //依次尝试各新闻源，失败则切换到下一个；360也失败时从dftoutiao重新开始
                boolean isNext = false;
                // Within one pass, each failed constructor rewrites curr to the next key so the
                // following if picks it up: dftoutiao, dftoutiao2, zhizi, 360. A success breaks
                // out of the loop. Starting from dftoutiao with all four failing, each is tried
                // twice before the loop ends. A pass that starts at zhizi skips the two dftoutiao
                // steps the first time.
                do {
                    //---mobi---
                    if (TextUtils.equals(curr, "mobitech")) {
                        try {
                            newsFactory = new MobitechNewsFactory(appContext, config, request);
                            Logger.logDebugWithTag(TAG, "NewsFactory = MobitechNewsFactory");


                            currentNewsSource = curr;
                            config.updateNewsSource(curr);

                            break;
                        } catch (Exception error) {
                            Logger.logErrorWithTag(TAG,"init MobitechNewsFactory error :%s", error.getLocalizedMessage());
                        }
                    }

                    //---toutiao---
                    if (TextUtils.equals(curr, "dftoutiao")) {
                        try {
                            newsFactory = new ToutiaoNewsFactory(appContext, config, request);
                            Logger.logDebugWithTag(TAG,"NewsFactory = ToutiaoNewsFactory");
                            currentNewsSource = curr;
                            config.updateNewsSource(curr);

                            break;
                        } catch (Exception error) {
                            Logger.logErrorWithTag(TAG,"init ToutiaoNewsFactory error :%s  will try NEWS_SOURCE_DFTOUTIAO2", error.getLocalizedMessage());
                            //强制切换吧.
                            curr = "dftoutiao2";
                        }
                    }


                    //---toutiao2---
                    if (TextUtils.equals(curr, "dftoutiao2")) {

                        try {
                            newsFactory = new ToutiaoNewsFactory2(appContext, config, request);
                            Logger.logDebugWithTag(TAG, "NewsFactory = ToutiaoNewsFactory2");
                            currentNewsSource = curr;
                            config.updateNewsSource(curr);

                            break;
                        } catch (Exception error) {
                            Logger.logErrorWithTag(TAG, "init ToutiaoNewsFactory2 error :%s  will try NEWS_SOURCE_ZHIZI", error.getLocalizedMessage());
                            //强制切换吧.
                            curr = "zhizi";
                        }
                    }


                    //----zhizijuhe-----
                    //:再试试zhizijuhe
                    if (TextUtils.equals(curr, "zhizi")) {
                        try {
                            newsFactory = new ZhiziNewsFactory(appContext, config, request);
                            Logger.logDebugWithTag(TAG, "NewsFactory = ZhiziNewsFactory");

                            currentNewsSource = curr;
                            config.updateNewsSource(curr);

                            break;
                        } catch (Exception error) {
                            Logger.logErrorWithTag(TAG,"init ZhiziNewsFactory error :%s will try NEWS_SOURCE_360", error.getLocalizedMessage());
                            //强制切换吧.
                            curr = "360";
                        }
                    }

                    //---360---
                    if (TextUtils.equals(curr, "360")) {
                        try {
                            newsFactory = new QihooNewsFactory(appContext, config, request);
                            Logger.logDebugWithTag(TAG,"NewsFactory = QihooNewsFactory");

                            currentNewsSource = curr;
                            config.updateNewsSource(curr);

                            break;
                        } catch (Exception error) {
                            Logger.logErrorWithTag(TAG, "init QihooNewsFactory error :%s will try NEWS_SOURCE_DFTOUTIAO", error.getLocalizedMessage());
                            //强制切换吧.
                            curr = "dftoutiao";
                            // Only a 360 failure sets this, sending the next pass back to
                            // dftoutiao; a second 360 failure clears it and ends the loop.
                            isNext = !isNext;
                        }
                    }


                } while (isNext);

                // When every step has failed, newsFactory is null and currentNewsSource keeps its
                // old value, so the next call tries again; only a provider that was built is
                // pooled.
                if (newsFactory != null) {
                    newsFactoryPool.add(new WeakReference<NewsFeedProvider>(newsFactory));
                }
            }
        }

        Logger.logDebugWithTag(TAG, "getNewsFactory()= %s" , newsFactory);
        return newsFactory;
    }

    public NewsConfigManager getConfig() {
        return config;
    }

    public NewsRequest getRequest() {
        return request;
    }
}
