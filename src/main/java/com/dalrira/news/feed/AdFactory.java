/*
 * Keeps a buffer of ready feed ads for one slot. Subclasses fetch raw ads of type T through
 * loadAds, and onAdReceived converts each one that passes isValidAd, gives it an id and listeners,
 * and queues it. Callers take ads through offerAd, which returns a queued ad, drops an expired
 * one, and falls back to fetchAd on an empty queue when at least 60000 has passed since the last
 * such fetch. offerAd then asks for a refill once the queue runs low. Both paths go through
 * checkShouldLoad, and a single loading flag stops refills from overlapping until onLoadComplete
 * clears it. Opens and shows are passed to the request's listeners and reported for ads not marked
 * as from cache.
 */
package com.dalrira.news.feed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.dalrira.news.NewsRequest;
import com.dalrira.news.common.Callback2;
import com.dalrira.news.common.OnAdOpenListener;
import com.dalrira.news.common.OnAdShowListener;
import com.dalrira.news.d.trial.NoviceManager;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.DeviceUtils;
import com.dalrira.news.utils.EventReporter;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.NetworkUtils;
import com.dalrira.news.utils.TimeUtils;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class AdFactory<T> implements FeedData.OnOpenListener,FeedData.OnShowListener {
    private static final String TAG="AdFactory";

    /**
     * Static, so one counter is shared by all factories; it grows with every stored ad and is the
     * last part of each ad id.
     */
    public static int idSequence = 0;

    /**
     * Ready ads waiting for offerAd; refills request only the gap between its size and
     * getMaxCount.
     */
    protected ConcurrentLinkedQueue<FeedData> adQueue = new ConcurrentLinkedQueue<>();
    protected String slotId;
    protected NewsRequest request;

    /**
     * Time of the last fallback fetchAd in offerAd; it starts at 0, so the first empty-queue offer
     * is measured against time zero.
     */
    private long lastLoadTime;

    private static void log(String msg,Object... args){
        Logger.logDebugWithTag(TAG,msg,args);
    }

    /**
     * Subclasses may override this to add conditions; triggerLoadAd refuses to start when it
     * returns false.
     */
    protected boolean canLoad(){
        return !isLoading();
    }

    /**
     * Loads only when no load is running and the gates in checkShouldLoad pass. The loading flag
     * stays set until onLoadComplete runs, so each loadAds call must end with it or later triggers
     * are ignored; a loadAds call that throws clears it here.
     */
    public void triggerLoadAd(){
        if(!canLoad()){
            log("triggerLoadAd return bcz is loading");
            return;
        }

        if(!checkShouldLoad()) {
            Logger.logWarn("AdFactory", "offerAd checkShouldLoadAd = false so not triggerLoadAd");
            return;
        }

        log("triggerLoadAd when queue size = %d",adQueue.size());
        try {
            // Only the gap to the cap is requested. With maxCount 6 and 2 queued ads, loadAds(4)
            // runs; a full queue starts nothing and leaves the flag clear.
            int loadCount = getMaxCount() - adQueue.size();
            if(loadCount>0){
                log("loadAd for  size = %d", loadCount);
                // Set before loadAds, so a trigger that arrives while loadAds runs is turned away
                // by canLoad.
                setLoading(true);
                loadAds(loadCount);
            }
        } catch (Exception e) {
            log("loadAd error  %s",e);
            setLoading(false);
        }
    }

    /**
     * Receives how many ads would bring the queue up to getMaxCount; delivered ads are expected to
     * come in through onAdReceived.
     */
    protected abstract void loadAds(int count);

    protected abstract boolean shouldLoadAd();

    protected abstract boolean isValidAd(T ad);

    protected abstract FeedData toFeedData(T ad);

    public void onResume() {
    }

    public void onPause() {
    }
    public abstract void onDestroy();



    public AdFactory(NewsRequest request,String slotId) {
        this.slotId = slotId;
        this.request = request;
    }

    private boolean loading = false;
    private int loadAttempts = 0;

    public boolean isLoading() {
        log("isLoading %s",loading);
        return loading;
    }

    public void setLoading(boolean loading) {
        log("setLoading %s",loading);
        this.loading = loading;
    }

    protected void onLoadComplete(){
        log("onLoadComplete");
        setLoading(false);
    }

    /**
     * The ad request event carries success or failure. The way is worked out too, though the event
     * has no field for it: cache for success with zero ads, default with ads, retry for a failure
     * while offline and network for one while connected.
     */
    protected void reportLoadResult(boolean success, int adsNum) {
        int way = EventReporter.WAY_NETWORK;
        if (success) {
            if (adsNum <= 0) {
                way = EventReporter.WAY_CACHE;
            } else {
                way = EventReporter.WAY_DEFAULT;
            }
        } else {
            if (!NetworkUtils.isNetworkConnected(request.getContext())) {
                way = EventReporter.WAY_RETRY;
            }
        }
        EventReporter.getInstance().reportAdRequest(this.slotId, success ? EventReporter.STATUS_SUCCEEDED : EventReporter.STATUS_FAILED);
    }

    public void onLoadError(){

    }

    /**
     * Synchronized with offerAd, so an offer cannot poll while the queue is drained; each queued
     * ad goes to handleAd in queue order before the queue is emptied.
     */
    public synchronized void flushQueue(){
        for(FeedData ad : adQueue){
            handleAd(ad);
        }
        adQueue.clear();

    }

    public abstract void handleAd(FeedData feedData);

    /**
     * Invalid ads are dropped with only a log line; a null from toFeedData is dropped without one.
     */
    protected void onAdReceived(T ad) {
        if (isValidAd(ad)) {
            FeedData feedData = toFeedData(ad);
            if(feedData!=null) {
                // Listeners that toFeedData already set are kept; only missing ones fall back to
                // this factory's onOpen and onShow.
                if(feedData.getOnOpenListener()==null)
                    feedData.setOnOpenListener(this);
                if(feedData.getOnShowListener()==null)
                    feedData.setOnShowListener(this);

                // Concatenated left to right as a string: device id d1, time 123 and sequence 7
                // give the id d11237. The sequence increments after it is used.
                feedData.setId(DeviceUtils.getDeviceIdOrAndroidId(request.getContext())+System.currentTimeMillis()+(idSequence++));
                adQueue.add(feedData);
                log("onReceivedAd  ad stored size= %d",adQueue.size());
            }
        }else{
            log("onReceivedAd  ad but invalid");
        }

    }

    /**
     * 两个检查条件：
     *     Logger.logEnabled= true时候走测试逻辑，给予打开，
     *     Logger.logEnabled= false时候，效果和Novice。hasGrownUp相关
     */
    private boolean checkShouldLoad(){
        boolean shouldLoad = false;

        //Novice。hasGrownUp作用是第一次用户打开时候不显示广告,Logger.logEnabled作用是方便测试不受Novice。hasGrownUp影响
        boolean hasGrownUp = NoviceManager.isGrownUp(request.getApplicationContext()) ;

        Logger.logWarn("AdFactory","checkShouldLoadAd Novice.hasGrownUp() =%s",hasGrownUp);

        // With logging enabled the novice check is skipped, but shouldLoadAd still decides.
        if(hasGrownUp|| Logger.logEnabled){
            shouldLoad = shouldLoadAd();
            if(!shouldLoad) {
                Logger.logWarn("AdFactory","checkShouldLoadAd = false bcz shouldLoadAd() = false");
            }
        }else{
            Logger.logWarn("AdFactory","checkShouldLoadAd = false bcz Novice.hasGrownUp() = false");
        }


        return  shouldLoad;
    }

    /**
     * Synchronized, so polling, the expiry check and the fallback fetch happen for one caller at a
     * time. Returns null when the gate fails, when the polled ad has expired, or when the queue is
     * empty and the last fallback fetch was too recent.
     */
    public synchronized FeedData offerAd() {
        FeedData feedData = null;

        // Checked before polling, so while the gate fails queued ads stay in place and no refill
        // is triggered.
        if(!checkShouldLoad()) {
            Logger.logWarn("AdFactory", "offerAd checkShouldLoadAd = false so not offerAd");
            return feedData;
        }

        feedData = pollAd();
        if(feedData==null){
            long dur = TimeUtils.getTimeDurFrom(lastLoadTime);

            //距离上次fetch时间大于一分钟就fetchad
            if(dur>= 60*1000){
                feedData = fetchAd();
                // Stamped even when fetchAd returns null, so a failed fetch still waits out the
                // full interval.
                lastLoadTime = System.currentTimeMillis();
            }
        }else {
            if(feedData.isExpired()){
                // The expired ad has already left the queue, so it is thrown away rather than put
                // back.
                log("offerAd ad isExpired,reset to null");
                feedData = null;
            }
        }
        log("offerAd  ad = %s",feedData);

        //队列低于缓存比例时触发load
        if (adQueue.size() < (getMaxCount() * getFillRatio())) {
            // With the defaults the threshold is 6 * 0.6 = 3.6, so a refill is requested once 3 or
            // fewer ads remain; triggerLoadAd still applies its own gates.
            triggerLoadAd();
        }

        return feedData;
    }

    protected abstract FeedData fetchAd();
    /**
     * Default source for offerAd: the head of the queue, or null when the queue is empty.
     */
    protected FeedData pollAd(){
        return adQueue.poll();
    }


    /**
     * Overridable; triggerLoadAd and offerAd read the cap and the ratio through these getters, not
     * through the fields.
     */
    public int getMaxCount(){
        return maxCount;
    }

    public double getFillRatio(){
        return fillRatio;
    }

    //缓存多少
    protected int maxCount = 6;
    //缓存多少百分比
    protected double fillRatio = 0.6;

    @Override
    public void onOpen(Context context, View view, FeedData feedData) {
        // The listener receives a plain Bundle with url, title, id, source and source2, so it
        // needs no FeedData type.
        OnAdOpenListener listener = request.getOnAdOpenListener();
        if(listener!=null){
            Bundle parcel = new Bundle();
            parcel.putString("url",feedData.getUrl());
            parcel.putString("title",feedData.getTitle());
            parcel.putString("id",feedData.getId());
            parcel.putString("source",feedData.getSource());
            parcel.putString("source2",feedData.getSource2());
            listener.onOpen(parcel);
        }

        // The open callback runs even when no open listener is registered.
        if(openCallback!=null){
            openCallback.onComplete();
        }

        // Clicks on ads from cache still reach the listener and the callback but are not reported.
        if (!feedData.isFromCache()) {
            EventReporter.getInstance().reportAdClick(slotId,feedData.getId(),feedData.getPosition());
        }

    }

    @Override
    public void onShow(Context context, View view, int position,FeedData feedData) {
        OnAdShowListener listener = request.getOnAdShowListener();
        if(listener!=null){
            Bundle parcel = new Bundle();
            parcel.putString("url",feedData.getUrl());
            parcel.putString("title",feedData.getTitle());
            parcel.putString("id",feedData.getId());
            parcel.putString("source",feedData.getSource());
            parcel.putString("source2",feedData.getSource2());
            parcel.putBoolean("showed" , feedData.isShowed());
            // pos is the position passed in, while the report below uses the position stored on
            // the FeedData.
            parcel.putInt("pos", position);
            listener.onShow(parcel);
        }

        if (!feedData.isFromCache()) {
            EventReporter.getInstance().reportAdShow(slotId,feedData.getId(), feedData.getPosition());
        }
    }


    private Callback2 openCallback;

    public Callback2 getOpenCallback() {
        return openCallback;
    }

    /**
     * Returns this for chaining; passing null turns the open callback off.
     */
    public AdFactory setOpenCallback(Callback2 openCallback) {
        this.openCallback = openCallback;
        return this;
    }
}
