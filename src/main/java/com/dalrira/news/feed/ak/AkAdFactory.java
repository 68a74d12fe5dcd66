/*
 * Wraps the AK native ad SDK as an AdFactory. The constructor sets the SDK channel, initialises
 * the SDK and, when the request's first ad mid is non-empty, creates one loader whose listener
 * feeds results back into this factory. loadAds requests a batch through that loader. A non-empty
 * result passes each NativeAd to onAdReceived, while an empty or failed result re-requests the
 * same count up to twice more. Each NativeAd becomes an ad FeedData that keeps the SDK object as
 * its extra object, so the open and show callbacks can forward clicks and impressions to it.
 */
package com.dalrira.news.feed.ak;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.ak.android.engine.nav.NativeAd;
import com.ak.android.engine.nav.NativeAdLoaderListener;
import com.ak.android.engine.navbase.NativeAdLoader;
import com.ak.android.shell.AKAD;
import com.dalrira.news.NewsRequest;
import com.dalrira.news.config.NewsConfigManager;
import com.dalrira.news.feed.AdFactory;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.Collections;
import com.dalrira.news.utils.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

public class AkAdFactory extends AdFactory
    implements FeedData.OnRecycleListener
        , FeedData.OnUpdateListener
{
    private Context context;

    /**
     * Narrows the base class's generic ad object to NativeAd; an object of any other type throws
     * ClassCastException here.
     */
    @Override
    protected FeedData toFeedData(Object adObj) {
        return toFeedData((NativeAd) adObj);
    }

    @Override
    protected boolean isValidAd(Object adObj) {
        return isAdValid((NativeAd) adObj);
    }


    private NativeAdLoader loader;
    /**
     * Counts consecutive empty or failed loads; handleAds resets it to 0 after a non-empty batch
     * or after the third empty one.
     */
    private int  retryCount = 0;
    /**
     * First entry of request.getAdMids(); when it is empty, no loader is created.
     */
    private String adMid;
    private NewsConfigManager config;
    /**
     * Count passed to the latest loadAds call, reused by handleAds when it retries.
     */
    private int adCount;

    public AkAdFactory(Context context, NewsConfigManager config, NewsRequest request) {
        super(request, "ak");
        this.config = config;
        this.context = context;
        initLoader();
    }

    @Override
    public String toString() {
        return "AkAdFactory@"+ hashCode();
    }

    private void initLoader() {
        adMid = Collections.getAtIndex(request.getAdMids(),0);
        AKAD.setChannel(request.getApplicationContext(),request.getChannel());
        AKAD.initSdk(request.getApplicationContext(),request.isDebug(),request.isDebug());
        // Without a mid the loader field stays null and no listener is registered.
        if (!TextUtils.isEmpty(adMid)) {
            loader = AKAD.getNativeAdLoader(request.getApplicationContext(), adMid, new NativeAdLoaderListener() {
                @Override
                public void onAdLoadSuccess(ArrayList<NativeAd> arrayList) {
                    // A success is reported with the list size even when the list is empty; an
                    // empty list then goes through the retry branch of handleAds.
                    reportLoadResult(true,Collections.getSize(arrayList));
                    onLoadComplete();
                    Logger.logDebugWithTag("AkAdFactory","onAdLoadSuccess size= %d",Collections.getSize(arrayList));
                    handleAds(arrayList);
                }

                @Override
                public void onAdLoadFailed(int i, String s) {
                    reportLoadResult(false, 0);
                    onLoadComplete();
                    Logger.logDebugWithTag("AkAdFactory","onAdLoadFailed i= %d ,s= %s",i,s);
                    // Passing null makes handleAds treat a failure exactly like an empty batch and
                    // retry.
                    handleAds(null);
                }
            });
        }
    }

    @Override
    public int getMaxCount() {
        // Uses 4 when the request gives no positive store size, for example 0 gives 4 and 6 gives
        // 6.
        return request.getAdStoreSize() > 0 ? request.getAdStoreSize() : 4;
    }

    @Override
    public double getFillRatio() {
        return 0.5;
    }

    @Override
    protected boolean shouldLoadAd() {
        return config.isAdSwitchOpen();
    }

    @Override
    protected void loadAds(int count) {
        // Stored first so that a retry from handleAds asks for the same number.
        adCount = count;
        try {

            // loadAds(int) is looked up reflectively; without it the SDK only offers loadAds()
            Method method = NativeAdLoader.class.getMethod("loadAds", int.class);
            // Exceptions thrown by the SDK arrive wrapped in InvocationTargetException and are
            // only logged by the generic catch below.
            method.invoke(loader,count);

        } catch (NoSuchMethodException e) {
            Logger.logDebugWithTag("AkAdFactory","loadAd NoSuchMethodException %s",e);
            // Fallback asks the SDK for its default batch; the requested count is not passed on.
            loader.loadAds();
        } catch (Exception e) {
            Logger.logDebugWithTag("AkAdFactory","loadAd error %s",e);
        }
    }


    @Override
    protected FeedData fetchAd() {
        return null;
    }

    @Override
    public void handleAd(FeedData feedData) {

    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
    }

    private void handleAds(ArrayList<NativeAd> adDatas) {

        if (Collections.isEmpty(adDatas)) {
            // Pre-increment: the first and second empty results reload (counter 1 and 2), and the
            // third reaches 3 and only resets, so one request leads to at most three loads.
            if (++retryCount < 3) {
                Logger.logDebugWithTag("AkAdFactory", "received null advData so retry load retryCount=%d", retryCount);
                loadAds(adCount);
            } else {
                retryCount = 0;
            }
        } else {
            retryCount = 0;
            Logger.logDebugWithTag("AkAdFactory", "received advDatas size = %d", adDatas.size());
            for (NativeAd adData : adDatas) {
                onAdReceived(adData);
            }
        }
    }

    /**
     * Every NativeAd is accepted.
     */
    protected boolean isAdValid(NativeAd adData) {
        return true;
    }

    protected FeedData toFeedData(NativeAd adData) {
        JSONObject content = adData.getContent();
        Logger.logDebugWithTag("AkAdFactory","converterFeed ad content= %s", content);
        // Reads title, desc and contentimg from the ad's JSON; optString gives an empty string for
        // a missing key. The NativeAd is kept as the extra object so onOpen and onShow can reach
        // it.
        FeedData adFeed = FeedData.createAdData().setTitle(content.optString("title"))
            .setDescription(content.optString("desc"))
            .addImage(new FeedData.Image(content.optString("contentimg")))
            .setExtraObj(adData)
            .setOnRecycleListener(this)
            .setOnUpdateListener(this)
            .setOnOpenListener(this)
            .setOnShowListener(this)
            .setSource(slotId)
            .setAdMid(adMid);
        Logger.logDebugWithTag("AkAdFactory","converterFeed");
        adFeed.setStatus(2);

        return adFeed;
    }



    @Override
    public void onRecycle(FeedData feedData, View containerView, View convertView) {

    }

    @Override
    public void onUpdate(FeedData feedData, View convertView, View visitorView) {

    }


    @Override
    public void onOpen(Context context, View view, FeedData feedData) {

        super.onOpen(context, view, feedData);

        NativeAd ad = (NativeAd) feedData.getExtraObj();
        Logger.logDebugWithTag("AkAdFactory","openAd  ad = %s",ad);
        // onAdClick needs an Activity, so with any other Context the click is not forwarded,
        // although super.onOpen has already run; exceptions from the SDK are swallowed.
        if (context instanceof Activity) {
            try {
                ad.onAdClick((Activity) context, view);
            } catch (Exception e) {

            }
        }
    }
    @Override
    public void onShow(Context context, View view, int index, FeedData feedData) {

        super.onShow(context, view, index, feedData);

        NativeAd ad = (NativeAd) feedData.getExtraObj();
        Logger.logDebugWithTag("AkAdFactory","onReportShowTime  ad = %s",ad);
        // Forwards the impression to the SDK object stored by toFeedData.
        ad.onAdShowed(view);
    }
}
