/*
 * Shows Holaverse ads through ad spaces parsed from the request's ad mids, with the SDK requests
 * posted to a dedicated HandlerThread. The first loadAds call requests the first space. Its first
 * successful load hands the space id to onAdReceived and sets loaded, after which loadAds only
 * calls onAdReceived(null) and completes. When a container is updated, onUpdate inflates the ad
 * layout once, picks the first ready space, starts loading another space that is not ready, and
 * binds the ready one into the container's view holder, which clears its ready mark.
 */
package com.dalrira.news.feed.hola;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.holaverse.ad.AdManager;
import com.holaverse.ad.AdViewHolder;
import com.holaverse.ad.ui.AdCoverImageView;
import com.holaverse.ad.ui.RoundCornerImageView;
import com.dalrira.news.NewsRequest;
import com.dalrira.news.R;
import com.dalrira.news.config.NewsConfigManager;
import com.dalrira.news.feed.AdFactory;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.Collections;
import com.dalrira.news.utils.LangUtils;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.NetworkUtils;
import com.dalrira.news.utils.TraceTimer;

import java.util.ArrayList;
import java.util.List;

public class HolaAdFactory extends AdFactory
    implements FeedData.OnRecycleListener
        , FeedData.OnUpdateListener
{

    private Context context;
    /**
     * Bound to loadThread's looper; loadAdSpace posts every SDK request here.
     */
    private Handler handler;
    private HandlerThread loadThread;

    @Override
    protected FeedData toFeedData(Object adObj) {
        return toFeedData((Integer) adObj);
    }

    @Override
    protected boolean isValidAd(Object adObj) {
        return isAdValid((Integer) adObj);
    }

    /**
     * Filled once in the constructor, one entry per mid that parses to a nonzero int, kept in
     * request order; that order decides which ready space onUpdate picks. It also serves as the
     * lock for the ready flags in the lookups.
     */
    private final List<AdSpace> adSpaces = new ArrayList<>();
    /**
     * Consecutive errors counted across all spaces; reset on success or once retries run out.
     */
    private int errorCount = 0;
    /**
     * Set by the first successful load and not cleared in this class; after that loadAds sends no
     * request, and pollAd may return an item.
     */
    private boolean loaded = false;
    private NewsConfigManager config;

    public HolaAdFactory(Context context, NewsConfigManager config, NewsRequest request) {
        super(request, "hola");
        this.config = config;
        this.context = context;

        // The thread is started in initAdSpaces, which must run before any loadAdSpace posts to
        // handler.
        loadThread = new HandlerThread("holaAdLoadThread");
        initAdSpaces();
    }

    private void initAdSpaces() {
        loadThread.start();
        handler = new Handler(loadThread.getLooper());
        List<String> adMids = request.getAdMids();
        // With no mids there are no spaces, so shouldLoadAd returns false.
        if (!Collections.isNotEmpty(adMids)) {
            return;
        }
        for (String mid : adMids) {
            int adId = LangUtils.parseInt(mid);
            // Ids equal to 0 are skipped, for example a mid "12" is kept and "0" is not.
            if (adId != 0) {
                adSpaces.add(new AdSpace(adId));
            }
        }
    }

    @Override
    public String toString() {
        return "HolaAdFactory@" + hashCode();
    }

    @Override
    public int getMaxCount() {
        return 1;
    }

    @Override
    public double getFillRatio() {
        return 1.0;
    }

    @Override
    protected boolean shouldLoadAd() {
        return config.isAdSwitchOpen() && !adSpaces.isEmpty();
    }

    @Override
    protected boolean canLoad() {
        return true;
    }

    @Override
    protected void onLoadComplete() {
        super.onLoadComplete();
    }

    @Override
    protected void loadAds(int count) {
        log("loadAd for  size = %d", count);
        // The count is ignored: each call makes at most one request.
        requestAd();

    }

    @Override
    protected FeedData fetchAd() {
        // While offline nothing is offered.
        return NetworkUtils.isNetworkConnected(context) ? pollAd() : null;
    }


    private static void log(String format, Object... objs) {
        Logger.logDebugWithTag("AdFactory:HolaAdFactory", format, objs);
    }

    @Override
    public void handleAd(FeedData feedData) {
        try {
            log("onCancelFeed  feedData =%s", feedData);
            // Only detaches the view from its parent; nothing is destroyed, a null view is
            // skipped, and exceptions are swallowed.
            View view = feedData.getView();
            if (view != null && view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {
        try {
            // Clears each space in the SDK, then stops the load thread. quitSafely, available from
            // API 18, still runs messages already due, while quit drops all pending ones.
            for (AdSpace adSpace : adSpaces) {
                AdManager.getInstance().clear(context, adSpace.id);
            }
            if (Build.VERSION.SDK_INT >= 18) {
                loadThread.quitSafely();
            } else {
                loadThread.quit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestAd() {

        log("newAdRequest");

        // After the first success no new request goes out. onAdReceived(null) is allowed because
        // toFeedData accepts null and then leaves the ad mid unset.
        if (loaded) {
            onAdReceived(null);
            onLoadComplete();
            return;
        }

        if (!Collections.isNotEmpty(adSpaces)) {
            return;
        }
        // Only the first space is requested here; the other spaces are loaded from onUpdate.
        AdSpace adSpace = adSpaces.get(0);
        loadAdSpace(adSpace);
    }

    private View inflateAdView(ViewGroup parent) {

        // Inflating with a null root and adding the view afterwards means the layout root's
        // layout_ attributes are not applied, so the parent's default layout params are used.
        View adView = LayoutInflater.from(context).inflate(R.layout.qk_news_sdk_view_ad_hola_content,null);

        parent.addView(adView);
        LinearLayout choicesContainer = (LinearLayout) adView.findViewById(R.id.ad_choices_container);
        TextView titleView      = (TextView) adView.findViewById(R.id.title);
        TextView bodyView       = (TextView) adView.findViewById(R.id.text);
        AdCoverImageView coverView = (AdCoverImageView) adView.findViewById(R.id.cover);
        RoundCornerImageView  iconView  = (RoundCornerImageView) adView.findViewById(R.id.icon);
        RoundCornerImageView  tipsView  = (RoundCornerImageView) adView.findViewById(R.id.tips);
        Button      actionButton    = (Button) adView.findViewById(R.id.action_btn);
        TextView    iconAdLabel    = (TextView) adView.findViewById(R.id.iconAd);

        AdViewHolder viewHolder =
            new HolaViewHolder(adView
                , titleView
                , bodyView
                , coverView
                , iconView
                , tipsView
                , actionButton
                , choicesContainer
            ,iconAdLabel);

        // The holder is stored on the container under tag1, so onUpdate can fetch it later without
        // inflating again.
        parent.setTag(R.id.tag1, viewHolder);

        return adView;
    }

    /**
     * Every id is accepted.
     */
    protected boolean isAdValid(Integer adData) {
        return true;
    }

    protected FeedData toFeedData(Integer adData) {

        // setHasView(true) is set without a view, because the view is inflated into the container
        // by onUpdate.
        FeedData adFeed = FeedData.createAdData()
            .setOnRecycleListener(this)
            .setOnUpdateListener(this)
            .setOnShowListener(this)
            .setSource(slotId)
            .setHasView(true);
        if (adData != null) {
            adFeed.setAdMid(String.valueOf(adData));
        }
        log("converterFeed");


        return adFeed;
    }

    private void loadAdSpace(AdSpace adSpace) {
        log("loadAd AdSpace= %s, errorCount= %d", adSpace, errorCount);
        if (adSpace == null) {
            return;
        }

        // Runs on loadThread: clears any cached ad of this space, then requests a new one.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    // Marked not ready before the request so onUpdate cannot bind the space while
                    // it is loading.
                    adSpace.ready = false;
                    // drop any cached ad of this space before requesting a new one
                    AdManager.getInstance().clear(context, adSpace.id);
                    AdManager.getInstance().request(context, adSpace.id, new AdManager.OnAdLoadListener() {
                        @Override
                        public void onAdLoaded(int adId) {
                            handleLoaded(adId);
                        }

                        public void handleLoaded(int adId) {
                            log("loadAd onAdLoaded AdSpace= %s, errorCount= %d", adSpace, errorCount);
                            synchronized (adSpaces) {
                                adSpace.ready = true;
                            }
                            // Only the first success creates a feed item; later loads only mark
                            // their space ready.
                            if (!loaded) {
                                onAdReceived(adSpace.id);
                            }
                            loaded = true;
                            errorCount = 0;
                            reportLoadResult(true, 1);
                            onLoadComplete();

                        }

                        @Override
                        public void onError() {
                            log("loadAd onError");
                            // Post-increment: errors one to three each retry (errorCount 0, 1 and
                            // 2 before the increment). The fourth finds 3, resets the counter to 0
                            // and completes without retrying. A failure is reported for every
                            // error, including those that are retried.
                            if (errorCount++ < 3) {
                                loadAdSpace(adSpace);
                            } else {
                                synchronized (adSpaces) {
                                    adSpace.ready = false;
                                }
                                errorCount = 0;
                                onLoadComplete();

                            }
                            reportLoadResult(false, 0);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onRecycle(FeedData feedData, View containerView, View convertView) {

    }

    @Override
    public void onUpdate(FeedData feedData, View convertView, View visitorView) {

        log("onUpdateView");
        ViewGroup container = (ViewGroup) visitorView;
        // Inflates only into an empty container, so a reused container keeps its holder.
        if (container.getChildCount() == 0) {
            inflateAdView(container);
        }

        HolaViewHolder viewHolder = (HolaViewHolder) visitorView.getTag(R.id.tag1);

        // For example, with spaces A ready and B not ready, A is bound and B starts loading so it
        // may be ready next time. With a single space getLoadableAdSpace returns null, which
        // loadAdSpace ignores.
        AdSpace active = getUsableAdSpace();
        if (active != null) {
            loadAdSpace(getLoadableAdSpace(active));
        }

        // When no space is ready the container keeps whatever it showed before.
        if (active != null) {
            feedData.setAdMid(String.valueOf(active.id));
            // The bound space is stored on the container under tag2.
            visitorView.setTag(R.id.tag2, active);
            // Old choice views are removed before the SDK binds new content.
            if (viewHolder.choicesContainer.getChildCount() > 0) {
                viewHolder.choicesContainer.removeAllViews();
            }
            bindAdSpace(active, viewHolder);
        }
    }


    private void bindAdSpace(AdSpace active, HolaViewHolder viewHolder) {
        try {
            log("AdManager bindViewHolder ad space= %s", active);
            synchronized (adSpaces) {
                // Binding uses up the ready state, so the same space is not bound again until it
                // reloads.
                active.ready = false;
            }
            TraceTimer tracer = TraceTimer.newTracer();
            tracer.start("AdManager bindViewHolder");
            AdManager.getInstance().bindViewHolder(context, active.id, viewHolder);
            tracer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected FeedData pollAd() {
        FeedData adFeed = null;
        if (loaded) {
            if (adQueue.isEmpty()) {
                log("onOfferAd mQueue isEmpty");
            } else {
                // peek does not remove the item, so each poll returns the same head item.
                adFeed = (FeedData) adQueue.peek();
                log("onOfferAd feedData= %s", adFeed);
            }
        }

        return adFeed;
    }

    /**
     * Returns the first ready space in list order, or null.
     */
    private AdSpace getUsableAdSpace() {
        synchronized (adSpaces) {
            for (AdSpace adSpace : adSpaces) {
                if (adSpace.ready) {
                    log("getUsableAdSpace ：%s", adSpace);
                    return adSpace;
                }
            }
        }
        log("getUsableAdSpace null");
        return null;
    }

    /**
     * Returns the first space that is neither ready nor the one passed in, or null.
     */
    private AdSpace getLoadableAdSpace(AdSpace skip) {
        synchronized (adSpaces) {
            for (AdSpace adSpace : adSpaces) {
                if (adSpace.ready || adSpace == skip) {
                    continue;
                }
                log("getLoadableAdSpace ：%s", adSpace);
                return adSpace;
            }
        }
        log("getLoadableAdSpace null");
        return null;
    }



    /**
     * Keeps its own references to the views given to AdViewHolder so onUpdate can reach
     * choicesContainer; iconAdLabel is held only here.
     */
    private static class HolaViewHolder extends AdViewHolder {

        View adView;
        TextView titleView;
        TextView bodyView;
        RoundCornerImageView coverView;
        RoundCornerImageView  iconView;

        RoundCornerImageView  tipsView;
        Button actionButton;
        LinearLayout choicesContainer;
        TextView iconAdLabel;

        HolaViewHolder(View adView, TextView titleView, TextView bodyView, RoundCornerImageView coverView, RoundCornerImageView iconView
            , RoundCornerImageView tipsView
            ,Button actionButton, LinearLayout choicesContainer,TextView iconAdLabel) {
            super(adView, titleView, bodyView, coverView, iconView,tipsView, actionButton, choicesContainer);
            this.adView = adView;
            this.titleView = titleView;
            this.bodyView = bodyView;
            this.coverView = coverView;
            this.iconView = iconView;

            this.tipsView = tipsView;
            this.actionButton = actionButton;
            this.choicesContainer = choicesContainer;
            this.iconAdLabel = iconAdLabel;

        }
    }

    /**
     * One ad space: its SDK id and whether a loaded ad is waiting to be bound.
     */
    private static class AdSpace {
        int id;
        boolean ready;

        @Override
        public String toString() {
            return "AdSpace{" +
                "id=" + id +
                ", ready=" + ready +
                '}';
        }

        AdSpace(int id) {
            this.id = id;
        }
    }
}
