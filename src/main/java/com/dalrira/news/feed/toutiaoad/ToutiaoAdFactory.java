/*
 * Supplies ads to the news feed from two remote sources: a DSP list fetched on each loadAds call,
 * and a queue of cached ads refilled in the background. The constructor copies ids from the
 * request into the shared config, builds the Retrofit client and starts the first cache load. Each
 * DSP response is merged with cached ads, one for each slot it marks as "union". Every resulting
 * ad goes to onAdReceived, and the cache is reloaded when it runs low. Show and open callbacks
 * report each ad once, through a DSP or union reporter chosen per ad.
 */
package com.dalrira.news.feed.toutiaoad;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dalrira.news.NewsRequest;
import com.dalrira.news.config.NewsConfigManager;
import com.dalrira.news.feed.AdFactory;
import com.dalrira.news.feed.toutiaoad.remote.CacheAdLoader;
import com.dalrira.news.feed.toutiaoad.remote.DspAdLoader;
import com.dalrira.news.feed.toutiaoad.remote.DspReporter;
import com.dalrira.news.feed.toutiaoad.remote.EventReporter;
import com.dalrira.news.feed.toutiaoad.remote.UnionReporter;
import com.dalrira.news.feed.toutiaoad.bean.v2.BaseDataBean;
import com.dalrira.news.feed.toutiaoad.bean.v2.FillidxBean;
import com.dalrira.news.feed.toutiaoad.bean.v2.ToutiaoAd;
import com.dalrira.news.feed.toutiaoad.bean.v2.ToutiaoCacheAdResp;
import com.dalrira.news.feed.toutiaoad.helper.NoBodyConverterFactory;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.Collections;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.NewsOpenHelper;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ToutiaoAdFactory extends AdFactory {

	private Context context;
	private ToutiaoApi api;
	/**
	 * Count from the last loadAds call, reused when a null response triggers a retry.
	 */
	private int loadCount;
	private NewsConfigManager adSwitch;
	/**
	 * Cached ads in arrival order. The cache callback fills the queue, and mergeCachedAds drains
	 * it while holding a lock on the queue.
	 */
	private final ConcurrentLinkedQueue<BaseDataBean> cacheQueue;
	/**
	 * Time in milliseconds of the last successful cache load; expiry of every queued ad is
	 * measured from it.
	 */
	private long cacheTime;
	/**
	 * Threshold from the cache response: the cache is reloaded once the queue holds this many ads
	 * or fewer. It stays 0 until a response parses, so until then a reload only happens when the
	 * queue is empty.
	 */
	private int cacheSize;
	/**
	 * Set while a cache request is in flight so that refillCacheIfNeeded does not start a second
	 * one; both cache callbacks clear it.
	 */
	private boolean loadingCache = false;
	/**
	 * Number of consecutive null DSP responses; reset when data arrives or after the third null.
	 */
	private int retryCount = 0;
    private boolean closed = false;
	private NewsRequest request;

	public ToutiaoAdFactory(Context ctx, NewsConfigManager adSwitch, NewsRequest request) {
		super(request, "dftoutiao");
		this.adSwitch = adSwitch;
		this.context = ctx;
        this.request = request;
		cacheQueue = new ConcurrentLinkedQueue<>();
		initApi();
	}
	
	private void initApi() {
		//init params
        String qid = request.getStringExtra("toutiao_qid");
        String typeid = request.getStringExtra("toutiao_typeid");
        // A non-empty qid becomes the os tag, and also the app tag unless a typeid is given. These
        // are static fields, so the values apply to every reader of the config.
        if (!TextUtils.isEmpty(qid)){
            ToutiaoConfig.osTag = qid;
            if (TextUtils.isEmpty(typeid)){
                ToutiaoConfig.appTag = qid;
            }else {
                ToutiaoConfig.appTag = typeid;
            }
        }

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // In debug mode the body-level logger is added both as an application and as a network
        // interceptor, so each exchange is logged as the app issues it and as it goes over the
        // wire.
        if (request.isDebug()){
            HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
            logger.setLevel(HttpLoggingInterceptor.Level.BODY);
            clientBuilder.addInterceptor(logger);
            clientBuilder.addNetworkInterceptor(logger);
        }
		OkHttpClient client = clientBuilder
				.build();

		// Retrofit tries converter factories in order, so NoBody responses reach their converter
		// before Gson.
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(ToutiaoConfig.baseUrl)
				.addConverterFactory(NoBodyConverterFactory.getInstance())
				.addConverterFactory(GsonConverterFactory.create())
				.client(client)
				.build();

		api = retrofit.create(ToutiaoApi.class);

		// The cache load starts during construction, so cached ads may already be queued when the
		// first DSP response arrives.
		loadCacheAds();
	}

	@Override
	protected boolean shouldLoadAd() {
		return adSwitch.isAdSwitchOpen();
	}

	@Override
	protected void loadAds(int count) {
		loadCount = count;
		loadDspAds();
	}

	private void loadDspAds() {
		DspAdLoader loader = new DspAdLoader(context, api);
		loader.load(new Callback<ToutiaoAd>() {
			@Override
			public void onResponse(Call<ToutiaoAd> call, Response<ToutiaoAd> response) {
				// onLoadComplete runs before the data is handled, whereas the failure path reports
				// the result first. A null body still counts as a successful load with 0 ads.
				onLoadComplete();
				ToutiaoAd adData = response.body();
				handleDspResponse(adData);
				final int adCount = adData == null ? 0 : Collections.getSize(adData.getData());
				reportLoadResult(true, adCount);
			}

			@Override
			public void onFailure(Call<ToutiaoAd> call, Throwable t) {
				reportLoadResult(false, 0);
				onLoadComplete();
				// Passing null sends a network failure through the same retry path as an empty
				// response body.
				handleDspResponse(null);
				Logger.logErrorWithTag("ToutiaoAdFactory", "get dsp ads failed", t);
			}
		});
	}

	private void handleDspResponse(ToutiaoAd adData) {
		// if response is null,retry
		if (adData == null) {
			// After the first and second null in a row the same count is requested again. The
			// third null raises retryCount to 3, which resets it to 0 and gives up, so a run of
			// nulls makes at most three requests.
			retryCount++;
			if (retryCount < 3) {
				Logger.logDebugWithTag("ToutiaoAdFactory", "receive null ad data,retry load retryCount=%d", retryCount);
				loadAds(loadCount);
			} else {
				retryCount = 0;
			}
			return;
		}
		// retryCount = 0 if receive data
		retryCount = 0;

		List<BaseDataBean> allAdList = new ArrayList<>();
		allAdList.addAll(adData.getData());
		Logger.logDebugWithTag("ToutiaoAdFactory", "dsp ad count = %d", allAdList.size());
		//merge ads
		synchronized (cacheQueue) {
			if (!cacheQueue.isEmpty()) {
				mergeCachedAds(adData, allAdList);
			}
		}
		Logger.logDebugWithTag("ToutiaoAdFactory", "all ad count = %d", allAdList.size());
		// notify ad received
		for (BaseDataBean adDataBean : allAdList) {
			onAdReceived(adDataBean);
		}
		// auto fill the cache queue
		refillCacheIfNeeded();
	}

	//merge the ad data to all ad data
	private void mergeCachedAds(ToutiaoAd adData, List<BaseDataBean> allAdList) {
        // Each fill-index entry of type "union" consumes at most one unexpired cached ad; other
        // entries are skipped. Expired ads met on the way are reported and dropped, so one slot
        // can drain several queue entries, and an empty queue leaves the slot unfilled.
        for (FillidxBean fillidxBean : adData.getFillidx()) {
            if (TextUtils.equals(fillidxBean.getAdtype(), "union")) {
                //take top ad item
                BaseDataBean baseDataBean = cacheQueue.poll();

                // A head item that is not a CacheAdDataBean is removed without being reported or
                // used.
                if (baseDataBean != null && baseDataBean instanceof ToutiaoCacheAdResp.CacheAdDataBean) {
                    ToutiaoCacheAdResp.CacheAdDataBean adDataBean = (ToutiaoCacheAdResp.CacheAdDataBean) baseDataBean;
                    while (adDataBean != null) {
                        if (isCacheExpired(cacheTime, adDataBean.getCachetime())) {
                            // report the expired ad and take the next one
                            reportOvertime(adDataBean);
                            adDataBean = (ToutiaoCacheAdResp.CacheAdDataBean) cacheQueue.poll();
                        } else {
                            allAdList.add(adDataBean);
                            break;
                        }
                    }
                }
            }
        }
    }

	private void refillCacheIfNeeded() {
		// The comparison is <=, so with cacheSize 3 a queue of 3 already triggers a reload.
		boolean shouldRefill = cacheQueue.size() <= cacheSize;
		if (shouldRefill && !loadingCache) {
			loadCacheAds();
		}
	}

	// report an expired cached ad as overtime
	private void reportOvertime(BaseDataBean adDataBean) {
		FeedData data = FeedData.createAdData();
		data.setExtraObj(adDataBean);
		UnionReporter reporter = new UnionReporter(context, api);
		reporter.reportOvertime(data);
	}

	// return true if cache is expired
	private boolean isCacheExpired(long cacheTime, double minutes) {
		long currentTime = System.currentTimeMillis();
		// Elapsed time is cut to whole minutes before the comparison. 150 seconds since the last
		// cache load gives 2, which is not expired for a cachetime of 2.5 but is expired for 2.
		return (currentTime - cacheTime) / 1000 / 60 >= minutes;
	}

	private void loadCacheAds() {
		loadingCache = true;
		CacheAdLoader loader = new CacheAdLoader(context, api);
		loader.load(new Callback<ToutiaoAd>() {
			@Override
			public void onResponse(Call<ToutiaoAd> call, Response<ToutiaoAd> response) {
				// The body is expected to be the cache response type, whose status, data and
				// cachesize are read below.
				ToutiaoCacheAdResp resp = (ToutiaoCacheAdResp) response.body();

                // Cleared before any check, so a rejected response does not block the next refill.
                loadingCache = false;
                if (resp == null || resp.getStatus() == null) {
                    Logger.logErrorWithTag("ToutiaoAdFactory", "get cache ads failed, code = %d", response.code());
                    return;
                }

                // Only status "1" changes state; every other status is only logged.
                switch (resp.getStatus()) {
                    case "1":
                        // normal
                        cacheQueue.addAll(resp.getData());
                        cacheTime = System.currentTimeMillis();
                        try {
                            cacheSize = Integer.parseInt(resp.getCachesize());
                        } catch (NumberFormatException e) {
                            // A bad cachesize is passed to onFailure, which logs it and clears
                            // loadingCache. The added ads and the new cacheTime are kept, and
                            // cacheSize keeps its old value.
                            onFailure(call, e);
                        }
                        Logger.logDebugWithTag("ToutiaoAdFactory", "from union:normal ");
                        break;
                    case "0":
                        //no ads data
                        Logger.logInfo("ToutiaoAdFactory", "from union:no ad data");
                        break;
                    case "404":
                        //api close
                        Logger.logErrorWithTag("ToutiaoAdFactory", "from union:api close. ");
                        break;
                    case "-1":
                        //version error
                        Logger.logErrorWithTag("ToutiaoAdFactory", "from union:version error");
                        break;
                    case "-2":
                        //adidx version error
                        Logger.logErrorWithTag("ToutiaoAdFactory", "from union:adidx version error");
                        break;
                    case "-3":
                        //request param error
                        Logger.logErrorWithTag("ToutiaoAdFactory", "from union:request param error");
                        break;
                    case "500":
                        //server error
                        Logger.logErrorWithTag("ToutiaoAdFactory", "from union:server error");
                        break;
                    default:
                        //other error
                        Logger.logErrorWithTag("ToutiaoAdFactory", "from union:other error");
                        break;
                }
				Logger.logDebugWithTag("ToutiaoAdFactory", "get cache ads size = %d",
						Collections.isEmpty(resp.getData()) ? 0 : resp.getData().size());
			}

			@Override
			public void onFailure(Call<ToutiaoAd> call, Throwable t) {
				Logger.logErrorWithTag("ToutiaoAdFactory", "get cache ads failed", t);
				loadingCache = false;
			}
		});
	}

	@Override
	protected FeedData fetchAd() {
		return null;
	}

	@Override
	public void handleAd(FeedData data) {
	}

	@Override
	protected boolean isValidAd(Object adData) {
		return isAdValid((BaseDataBean) adData);
	}

	@Override
	protected FeedData toFeedData(Object adData) {
		return toFeedData((BaseDataBean) adData);
	}

	protected boolean isAdValid(BaseDataBean adData) {
		return true;
	}

	protected FeedData toFeedData(BaseDataBean adData) {
        FeedData feedData = FeedData.createAdData();
		try{
            feedData.setTitle(adData.getTopic());

            List<BaseDataBean.ImageBean> imgDataList = new ArrayList<>();
            // bigpic "1" selects the large images and "0" the small ones; any other value gives an
            // ad with no images.
            String adStyle = adData.getBigpic();
            if (adStyle.equals("1")) {
                imgDataList.addAll(adData.getLbimg());
            } else if (adStyle.equals("0")) {
                imgDataList.addAll(adData.getMiniimg());
            }
            for (int i = 0; i < imgDataList.size(); i++) {
                BaseDataBean.ImageBean imgData = imgDataList.get(i);
                FeedData.Image image = new FeedData.Image(imgData.getSrc());
                image.setHeight(imgData.getImgheight());
                image.setWidth(imgData.getImgwidth());
                feedData.addImage(image);
            }

            Logger.logDebugWithTag("ToutiaoAdFactory", "ad style = %s , title = %s , image size = %s",
                    adStyle, adData.getTopic(), imgDataList.size());

            feedData.setOrigin(Logger.logEnabled ? ("toutiao ad:") : null);
            feedData.setSource(slotId);
            feedData.setOnShowListener(this);
            feedData.setOnOpenListener(this);
            feedData.setUrl(adData.getUrl());
            feedData.setExtraObj(adData);
        }catch (Exception e){
		    e.printStackTrace();
        }
		return feedData;
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onOpen(Context context, View sender, FeedData ad) {
		super.onOpen(context, sender,ad);
		Logger.logDebugWithTag("ToutiaoAdFactory", "onOpen ad = %s",ad.toString());
		
		// The extra object is expected to be the BaseDataBean set in toFeedData, and only ads with
		// isdownload 0 are opened as a url here.
		BaseDataBean dataBean = (BaseDataBean) ad.getExtraObj();
		if(dataBean.getIsdownload() == 0) {
            Bundle bundle = new Bundle();
            bundle.putString("url", ad.getUrl());
            bundle.putString("title", ad.getTitle());
            bundle.putString("id", ad.getId());
            bundle.putBoolean("auto_close", request.isBrowserAutoClose());
            if (NewsOpenHelper.getInstance().isCustomTabsAvailable(context)) {
                NewsOpenHelper.getInstance().openUrl(context, bundle);
            } else {
                NewsOpenHelper.getInstance().openUrl(context, bundle);
            }

            // The opened flag on the bean limits the open report to one per ad. isdsp 1 selects
            // the DSP reporter; any other value selects the union reporter.
            if (!dataBean.isOpened()) {
                dataBean.setOpened(true);
                EventReporter reporter;
                if(dataBean.getIsdsp() == 1) {
                    reporter = new DspReporter(this.context, api);
                } else {
                    reporter = new UnionReporter(this.context, api);
                }
                try {
                    reporter.reportOpen(ad);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
		}
	}

	@Override
	public void onShow(Context context, View sender, int position, FeedData ad) {
		super.onShow(context, sender, position, ad);
		Logger.logDebugWithTag("ToutiaoAdFactory", "onShow ad = %s",ad.toString());
		
		BaseDataBean dataBean = (BaseDataBean) ad.getExtraObj();
		// The showed flag limits the show report to one per ad, even when the view is shown again.
		if (!dataBean.isShowed()) {
			dataBean.setShowed(true);
			
			EventReporter reporter;
			if(dataBean.getIsdsp() == 1) {
				reporter = new DspReporter(this.context, api);
			} else {
				reporter = new UnionReporter(this.context, api);
			}
			// A reporting exception is printed, so a failed report does not break the show
			// callback.
			try {
				reporter.reportShow(ad);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
