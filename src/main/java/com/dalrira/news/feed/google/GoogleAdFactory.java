/*
 * Serves Google native express ad views as feed items. Each view loadAds builds is passed to
 * onAdReceived before its request is sent, and the view's listener updates the FeedData stored in
 * the view's tag. Status moves from 0 at conversion to 1 on load or 4 on failure, unless onUpdate
 * already set it to 3; onRecycle reloads a view and sets 2. pollAd scans the shared adQueue for a
 * loaded item or one to reload. onUpdate either keeps an item's own view or swaps views with a
 * polled item, then places the view in the container.
 */
package com.dalrira.news.feed.google;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.internal.zzaq;
import com.dalrira.news.NewsRequest;
import com.dalrira.news.config.NewsConfigManager;
import com.dalrira.news.feed.AdFactory;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.Collections;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.Maths;
import com.dalrira.news.utils.NetworkUtils;

import java.lang.reflect.Field;

public class GoogleAdFactory extends AdFactory
    implements FeedData.OnRecycleListener
        , FeedData.OnUpdateListener
{

    private Context context;

    /**
     * Narrows the generic ad object to NativeExpressAdView; any other type throws
     * ClassCastException.
     */
    @Override
    protected FeedData toFeedData(Object adObj) {
        return toFeedData((NativeExpressAdView) adObj);
    }

    @Override
    protected boolean isValidAd(Object adObj) {
        return isAdValid((NativeExpressAdView) adObj);
    }


    /**
     * First ad mid of the request; shouldLoadAd returns false while it is empty.
     */
    private String adUnitId;
    private NewsConfigManager config;

    public GoogleAdFactory(Context context, NewsConfigManager config, NewsRequest request) {
        super(request, "express");
        this.config = config;
        this.context = context;
        // Used by getMaxCount only when the request's store size is not positive, for example 0
        // gives 2.
        maxCount = 2;
        adUnitId = Collections.getAtIndex(request.getAdMids(),0);
    }

    @Override
    public String toString() {
        return "GoogleAdFactory@"+ hashCode();
    }

    private static void log(String format, Object... objs) {
        Logger.logDebugWithTag("AdFactory:GoogleAdFactory", format, objs);
    }


    @Override
    public int getMaxCount() {
        return request.getAdStoreSize()>0? request.getAdStoreSize():maxCount;
    }

    @Override
    public double getFillRatio() {
        return fillRatio;
    }

    @Override
    protected boolean shouldLoadAd() {
        return config.isAdSwitchOpen() && !TextUtils.isEmpty(adUnitId);
    }

    @Override
    protected void loadAds(int count) {
        // One new view and one network request per requested item, so a count of 3 creates three
        // views.
        for (int i = 0; i < count; i++) {
            loadNewAdView();
        }
    }

    @Override
    protected FeedData fetchAd() {
        // While offline nothing is offered, and the queue is not scanned.
        return NetworkUtils.isNetworkConnected(context) ? pollAd() : null;
    }

    @Override
    public void handleAd(FeedData feedData) {
        // Detaches the view from any parent, drops its listener, then pauses and destroys it. Any
        // exception, such as a FeedData whose view is not a NativeExpressAdView, is swallowed.
        try {
            log("onCancelFeed  feedData =%s",feedData);
            NativeExpressAdView view = (NativeExpressAdView) feedData.getView();
            if (view.getParent()!=null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            view.setAdListener(null);
            view.pause();
            view.destroy();
        } catch (Exception e) {

        }
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {

        try {
            // Reflectively sets the static field zzaey of zzaq to null; any failure, including a
            // missing field, is ignored.
            Field field = zzaq.class.getDeclaredField("zzaey");
            field.setAccessible(true);
            field.set(null, null);
        } catch (Exception e) {
        }
    }

    private NativeExpressAdView loadNewAdView() {

        log("newAdRequest");
        NativeExpressAdView adView = new NativeExpressAdView(context);
        adView.setAdUnitId(adUnitId);
        // Full width and 180 dp high.
        adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 180));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                onLoadComplete();
                FeedData feed = (FeedData) adView.getTag();
                // Status 3 is kept so an item onUpdate already placed is not downgraded; otherwise
                // 4 makes the next pollAd scan reload it.
                if (feed.getStatus()!= 3) {
                    feed.setStatus(4);
                }
                log("***onAdFailedToLoad err = %d feedData =%s***",errorCode,feed);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                onLoadComplete();
                FeedData feed = (FeedData) adView.getTag();
                // 0x63 equals 99, the value pollAd passes to Maths.hasFlag, so a loaded item can
                // become pollAd's fallback choice; the OR keeps any other bits.
                feed.setFlag(feed.getFlag()|0x63);
                if (feed.getStatus()!=3) {
                    feed.setStatus(1);
                }
                log("***onAdLoaded feedData =%s***",feed);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });
        // onAdReceived runs before the request is sent. The callbacks cast adView.getTag() to
        // FeedData, which is the tag that toFeedData sets.
        onAdReceived(adView);
        loadAd(adView);
        return adView;
    }

    private void loadAd(NativeExpressAdView expressAdView) {
        // A fresh default request is built for every load, reloads included.
        AdRequest.Builder builder = new AdRequest.Builder();
        log("loadExpressAd.");
        expressAdView.loadAd(builder.build());
    }


    /**
     * Every view is accepted.
     */
    protected boolean isAdValid(NativeExpressAdView adData) {
        return true;
    }

    protected FeedData toFeedData(NativeExpressAdView adData) {

        FeedData adFeed = FeedData.createAdData().setView(adData)
            .setOnRecycleListener(this)
            .setOnUpdateListener(this)
            .setSource(slotId)
            .setAdMid(adUnitId);
        log("converterFeed");
        // The link from view back to FeedData is what the listener callbacks and the view swap in
        // onUpdate depend on.
        adData.setTag(adFeed);
        // Stays 0 until the listener reports a load result.
        adFeed.setStatus(0);

        return adFeed;
    }

    private void reloadAd(FeedData feedData) {
        log("onReloadAd feedData =%s",feedData);
        // Reloads reuse the same view instance instead of creating a new one.
        loadAd((NativeExpressAdView) feedData.getView());
    }

    @Override
    public void onRecycle(FeedData feedData, View containerView, View convertView) {
        log("onRecycle feed =%s",feedData);
        reloadAd(feedData);
        // Status 2 is set after the reload starts; a later callback can still change 2 to 1 or 4,
        // because only 3 is protected.
        feedData.setStatus(2);
    }

    @Override
    public void onUpdate(FeedData feedData, View convertView, View visitorView) {
        log("onUpdate feedData =%s",feedData);
        // An item that has loaded (1) or was recycled (2) keeps its own view and is marked 3.
        if (feedData.getStatus() == 1
            || feedData.getStatus() == 2) {
            feedData.setStatus(3);
        } else {
            // Otherwise a queued item is taken and the views are swapped: feedData gets hold's
            // view and status 3, and hold gets feedData's old view and status. Both tags are
            // rewritten so each view's listener updates the FeedData that now owns it.
            FeedData hold = pollAd();
            if (hold != null) {
                View tmpView = feedData.getView();
                int status = feedData.getStatus();
                //view:hold.feed
                hold.getView().setTag(feedData);
                feedData.setView(hold.getView());
                feedData.setStatus(3);

                //holdview:feed
                hold.setView(tmpView);
                hold.setStatus(status);
                tmpView.setTag(hold);
            } else {
                // With nothing available, feedData reloads its own view and shows it anyway.
                reloadAd(feedData);
                feedData.setStatus(3);
            }
        }
        // The container is emptied first so it only ever holds the view being bound.
        ViewGroup container = (ViewGroup) visitorView;
        container.removeAllViews();
        // addView throws IllegalStateException if the child still has a parent
        if (feedData.getView().getParent() != null) {
            ViewGroup parent = (ViewGroup) feedData.getView().getParent();
            parent.removeView(feedData.getView());
        }
        // In both branches the row container ends up holding only this feed's view.
        container.addView(feedData.getView());
    }


    @Override
    protected FeedData pollAd() {
        // Walks the queue in order and returns the first item with status 1 at once.
        FeedData adFeed = null;
        if (!adQueue.isEmpty()) {
            log("onOfferAd mQueue =%s",adQueue);
            FeedData       reloadAd     = null;
            boolean isReloadable = true;
            for (FeedData feed : (Iterable<FeedData>) adQueue) {
                // isReloadable stays true only while every scanned item has status 0, and in that
                // case the result is forced to null.
                if (feed.getStatus()!=0) {
                    isReloadable=false;
                }
                if (feed.getStatus()==1) {
                    adFeed = feed;
                    break;
                }
                int flag = feed.getFlag();
                // The loop does not stop here, so the last item that is not 3 and whose flag
                // matches 99 becomes the fallback.
                if (feed.getStatus()!=3
                    && Maths.hasFlag(flag,99)) {
                    reloadAd = feed;
                }
                // Failed items are reloaded during the scan even when another item is returned.
                if (feed.getStatus() == 4) {
                    reloadAd(feed);
                }
            }
            if (adFeed == null) {
                adFeed = reloadAd;
            }
            // For example, a queue of two items with status 0 returns null, while a queue starting
            // with status 1 returns that first item.
            if (isReloadable) {
                adFeed = null;
            }
            log("onOfferAd feedData= %s",adFeed);
        } else {
            log("onOfferAd mQueue isEmpty");
        }
        return adFeed;
    }


}
