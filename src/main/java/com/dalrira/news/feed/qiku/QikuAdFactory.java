/*
 * Loads ads from the Qiku module for one ad mid and turns each ad into a FeedData item whose extra
 * object is the ad itself. loadAds reports the outcome and the end of loading to the AdFactory
 * base, then hands each loaded ad to onAdReceived. Because toFeedData keeps the ad, onOpen and
 * onShow can forward clicks and shows to it after the base handling. Loading is skipped unless the
 * config's ad switch is on and an ad mid exists.
 */
package com.dalrira.news.feed.qiku;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.dalrira.adv.QikuAdv;
import com.dalrira.news.NewsRequest;
import com.dalrira.news.config.NewsConfigManager;
import com.dalrira.news.feed.AdFactory;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.Collections;
import com.dalrira.news.utils.Logger;

import java.util.List;

/**
 * Ad source for the host's Qiku ad module. Ads of the first ad mid come back as QikuAdv objects
 * and reach the base factory through onAdReceived.
 */
public class QikuAdFactory extends AdFactory<QikuAdv> {
    private Context context;
    private NewsConfigManager config;
    private String adMid;

    public QikuAdFactory(Context context, NewsConfigManager config, NewsRequest request) {
        super(request, "qiku");
        this.context = context;
        this.config = config;
        // Only the first of the request's ad mids is used.
        adMid = Collections.getAtIndex(request.getAdMids(), 0);
    }

    @Override
    public String toString() {
        return "QikuAdFactory@" + hashCode();
    }

    @Override
    protected boolean shouldLoadAd() {
        // Both conditions must hold, so a null or empty mid blocks loading even when the switch is
        // on.
        return config.isAdSwitchOpen() && !TextUtils.isEmpty(adMid);
    }

    @Override
    protected void loadAds(int count) {
        QikuAdv.loadAds(context, adMid, count, new QikuAdv.AdListener() {
            @Override
            public void onAdLoaded(List<QikuAdv> ads) {
                Logger.logDebugWithTag("QikuAdFactory", "onAdLoaded size= %d", Collections.getSize(ads));
                // The result is reported and the load is marked complete before any ad reaches
                // onAdReceived.
                reportLoadResult(true, Collections.getSize(ads));
                onLoadComplete();
                for (QikuAdv ad : ads) {
                    onAdReceived(ad);
                }
            }

            @Override
            public void onAdFailed(String msg) {
                Logger.logDebugWithTag("QikuAdFactory", "onAdFailed msg= %s", msg);
                reportLoadResult(false, 0);
                onLoadComplete();
            }
        });
    }

    @Override
    protected boolean isValidAd(QikuAdv ad) {
        // Every loaded ad is accepted.
        return true;
    }

    @Override
    protected FeedData toFeedData(QikuAdv ad) {
        // The ad travels as the extra object so that onOpen and onShow can cast it back; it
        // carries a single image with no size, the slot id as its source, and the ad mid.
        return FeedData.createAdData()
                .setTitle(ad.getTitle())
                .setDescription(ad.getDesc())
                .addImage(new FeedData.Image(ad.getImageUrl()))
                .setExtraObj(ad)
                .setOnOpenListener(this)
                .setOnShowListener(this)
                .setSource(slotId)
                .setAdMid(adMid);
    }

    @Override
    protected FeedData fetchAd() {
        return null;
    }

    @Override
    public void handleAd(FeedData feedData) {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onOpen(Context context, View view, FeedData feedData) {
        // Base handling runs first, then the click goes to the ad with the clicked view; the cast
        // needs the extra object that toFeedData set.
        super.onOpen(context, view, feedData);
        ((QikuAdv) feedData.getExtraObj()).onClick(view);
    }

    @Override
    public void onShow(Context context, View view, int position, FeedData feedData) {
        // Same order as for clicks: base handling first, then the ad's own onShow with the shown
        // view.
        super.onShow(context, view, position, feedData);
        ((QikuAdv) feedData.getExtraObj()).onShow(view);
    }
}
