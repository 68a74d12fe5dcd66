/*
 * Adapts an ad SDK's AdInfo objects to the feed's AdFactory. The constructor takes the first ad
 * mid from the request and obtains a ReaperApi either directly or through a supplier passed as a
 * request extra, which getReaperApi resolves lazily. loadAds asks an AdRequester for ads; each
 * success reports the load and hands the AdInfo to onAdReceived, and toFeedData converts it to a
 * FeedData with images and an expiry. pollAd hands out queued ads, preferring one whose image
 * count differs from the last one served. onShow and onOpen forward impressions and clicks back to
 * the AdInfo.
 */
package com.dalrira.news.feed.reaper;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.fighter.loader.AdInfo;
import com.fighter.loader.AdRequester;
import com.fighter.loader.ReaperApi;
import com.fighter.loader.ReaperInit;
import com.dalrira.news.NewsRequest;
import com.dalrira.news.R;
import com.dalrira.news.common.ObjectSupplier;
import com.dalrira.news.config.NewsConfigManager;
import com.dalrira.news.feed.AdFactory;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.Collections;
import com.dalrira.news.utils.Logger;

import java.util.Iterator;
import java.util.List;

public class ReaperAdFactory extends AdFactory<AdInfo> implements
        FeedData.OnRecycleListener, FeedData.OnUpdateListener {
    private String adMid;
    /**
     * Last ad returned by pollAd; its image count steers the next pick.
     */
    private FeedData lastAd;
    private Context context;
    private ReaperApi reaperApi;
    private NewsConfigManager config;
    /**
     * Set only when the request carries a "reaper_supplier" extra, and cleared once it has
     * produced an api.
     */
    private ObjectSupplier<ReaperApi> apiSupplier;

    public ReaperAdFactory(Context context, NewsConfigManager config, NewsRequest request) {
        super(request, "reaper");
        this.config = config;
        this.context = context;
        // Only the first ad mid from the request is used. A null or empty value keeps
        // shouldLoadAd false, so no ads are loaded.
        adMid = Collections.getAtIndex(this.request.getAdMids(), 0);
        initReaperApi();
    }

    private void initReaperApi() {
        //初始化mReaperApi
        try {
            // Whatever is stored under the key is taken as the supplier; a failure is logged and
            // leaves apiSupplier null, so direct initialization follows.
            apiSupplier = (ObjectSupplier<ReaperApi>) request.getExtra("reaper_supplier");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Direct initialization only happens without a supplier. With a supplier, the api is
            // resolved lazily in getReaperApi.
            if (apiSupplier == null)
                reaperApi = ReaperInit.init(context);
            if (reaperApi != null) {
                Logger.logDebugWithTag("ReaperAdFactory", "mReaperApi init is OK");
            }
        } catch (Exception e) {
            Logger.logDebugWithTag("ReaperAdFactory", "mReaperApi init failed");
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached api, or otherwise asks the supplier, caches the result and drops the
     * supplier once it returns non-null. A null result or an exception leaves the supplier in
     * place, so the next call tries again. The lock keeps the check and the assignment together
     * across threads.
     */
    private synchronized ReaperApi getReaperApi() {
        if (reaperApi != null)
            return reaperApi;
        if (apiSupplier != null) {
            try {
                reaperApi = apiSupplier.get();
                if (reaperApi != null)
                    apiSupplier = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return reaperApi;
    }

    @Override
    public String toString() {
        return "ReaperAdFactory@" + hashCode();
    }

    @Override
    public int getMaxCount() {
        return 4;
    }

    @Override
    public double getFillRatio() {
        return .5;
    }

    @Override
    protected boolean shouldLoadAd() {
        // Ads load only with the ad switch on and a non-empty ad mid.
        return config.isAdSwitchOpen() && !TextUtils.isEmpty(adMid);
    }

    @Override
    protected boolean isValidAd(AdInfo data) {
        return true;
    }

    @Override
    protected FeedData fetchAd() {
        return null;
    }

    @Override
    public void handleAd(FeedData data) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onRecycle(FeedData data, View container, View child) {

    }

    @Override
    public void onUpdate(FeedData data, View image, View dataContainer) {

    }

    @Override
    public void onOpen(Context ctx, View v, FeedData data) {
        super.onOpen(ctx, v, data);
        AdInfo adInfo = (AdInfo) data.getExtraObj();
        Logger.logDebugWithTag("ReaperAdFactory", "onOpen adInfo=%s", adInfo);
        if (adInfo != null) {
            // The Context must be an Activity; otherwise the cast throws, is caught, and the click
            // is not reported.
            try {
                FeedData.Bounds eventInfo = data.getEvent();
                // Touch coordinates from the recorded event are truncated to int; without an event
                // all four are reported as 0.
                if (eventInfo == null)
                    adInfo.onAdClicked((Activity) ctx, v, 0, 0, 0, 0);
                else
                    adInfo.onAdClicked((Activity) ctx, v, (int) eventInfo.getDownX(), (int) eventInfo.getDownY(), (int) eventInfo.getUpX(), (int) eventInfo.getUpY());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onShow(Context ctx, View v, int posInBatch, FeedData data) {
        super.onShow(ctx, v, posInBatch, data);
        AdInfo adInfo = (AdInfo) data.getExtraObj();
        Logger.logDebugWithTag("ReaperAdFactory", "onShow adInfo=%s", adInfo);
        if (adInfo != null) {
            try {
                // SDK exceptions from the impression call are logged and do not reach the feed.
                adInfo.onAdShow(v);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void loadAds(int loadCount) {
        try {
            Logger.logDebugWithTag("ReaperAdFactory", "try to load ad for size %d", loadCount);
            // getReaperApi may return null when neither direct init nor the supplier produced an
            // api.
            ReaperApi api = getReaperApi();
            // Every exit path calls onLoadComplete so the base class learns the load ended: this
            // one, both callbacks and the catch block.
            if (api == null) {
                Logger.logErrorWithTag("ReaperAdFactory", "getReaperApi() = null");
                onLoadComplete();
                return;
            }
            AdRequester requester = api.getAdRequester(adMid, new AdRequester.AdRequestCallback() {
                @Override
                public void onSuccess(AdInfo adInfo) {
                    Logger.logDebugWithTag("ReaperAdFactory", "get AdInfo success\n-------------adInfo: " + adInfo.toString());
                    // On success the load is completed first, then one ad is counted and the
                    // AdInfo is passed to onAdReceived, once per callback.
                    onLoadComplete();
                    reportLoadResult(true, 1);
                    onAdReceived(adInfo);
                }

                @Override
                public void onFailed(String errMsg) {
                    Logger.logDebugWithTag("ReaperAdFactory", "get AdInfo failed\n-------------adInfo: " + errMsg);
                    reportLoadResult(false, 0);
                    onLoadComplete();
                }
            }, false);
            // loadCount is passed through as the number of ads requested.
            requester.requestAd(loadCount);
        } catch (Exception e) {
            e.printStackTrace();
            onLoadComplete();
        }
    }

    @Override
    protected FeedData toFeedData(AdInfo data) {
        FeedData feedData = null;
        try {
            feedData = FeedData.createAdData()
                    .setTitle(data.getTitle())
                    .setDescription(data.getDesc())
                    .setExtraObj(data)
                    .setOnRecycleListener(this)
                    .setOnUpdateListener(this)
                    .setOnOpenListener(this)
                    .setSource(slotId)
                    .setAdMid(adMid)
                    .setActionTxt((String) data.getExtra("btnText"))
                    .setOrigin(Logger.logEnabled ? "reaper:" + data.getExtra("adName") : null);
            // Multi-image URLs come from the "imgUrls" extra. Empty URLs are skipped in both
            // branches, so an ad can end up with no images.
            if (data.getContentType() == 5) { // 多图
                List<String> urlList = (List<String>) data.getExtra("imgUrls");
                if (Collections.isNotEmpty(urlList)) {
                    for (String url : urlList) {
                        if (!TextUtils.isEmpty(url)) {
                            feedData.addImage(new FeedData.Image(url));
                        }
                    }
                }
            } else { // 单图
                String url = data.getImgUrl();
                if (!TextUtils.isEmpty(url)) {
                    feedData.addImage(new FeedData.Image(url));
                }
            }
            // Ads whose adName extra is "gdt" get a dedicated logo icon.
            if (TextUtils.equals("gdt", (String) data.getExtra("adName"))) {
                feedData.setIconRes(R.drawable.news_sdk_icon_tsa_ad_logo);
            }
            Object expire = data.getExtra("expire_time");
            // expire_time is read as seconds and multiplied by 1000, for example an Integer 1800
            // becomes 1,800,000 ms. A missing or non-numeric value gives Integer.MAX_VALUE.
            feedData.setExpire(expire instanceof Integer ? ((Integer) expire) * 1000 :
                    expire instanceof Long ? ((Long) expire) * 1000 : Integer.MAX_VALUE);
            // Expired ads become null. An exception inside the builder chain also leaves null,
            // while one thrown later returns the partly filled item.
            feedData = feedData.isExpired() ? null : feedData;
        } catch (Exception e) {
            Logger.logDebugWithTag("ReaperAdFactory", "createAdData is Exception", e);
            e.printStackTrace();
        }
        return feedData;
    }

    @Override
    protected FeedData pollAd() {
        FeedData curAd = null;
        if (lastAd != null) {
            Logger.logDebugWithTag("ReaperAdFactory", "onOfferAd mLastAd ！= null,will find a diff one");
            boolean findDiff = false;
            // Example: the last ad had 3 images and the queue holds A with 3 and B with 1; B is
            // removed and returned, and A stays for later.
            int adPicCount = lastAd.getImageList().size();
            Iterator<FeedData> it = adQueue.iterator();
            while (it.hasNext()) {
                curAd = it.next();
                if (curAd.getImageList().size() != adPicCount) {
                    findDiff = true;
                    it.remove();
                    Logger.logDebugWithTag("ReaperAdFactory", "onOfferAd found a diff one!");
                    break;
                }
            }
            // When every queued ad has the same image count, the head is taken instead, as it is
            // when no ad was served before.
            if (!findDiff) {
                curAd = adQueue.poll();
            }
        } else {
            Logger.logDebugWithTag("ReaperAdFactory", "onOfferAd mLastAd = null,will poll from queue");
            curAd = adQueue.poll();
        }
        // An empty queue gives null, which also clears lastAd, so the next call simply takes the
        // head.
        lastAd = curAd;
        return lastAd;
    }
}
