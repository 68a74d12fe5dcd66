/*
 * Fetches list-page ads from the DSP endpoint. load reads the device location once and uses the
 * same array twice: as separate lat/lng arguments, and inside the request string from
 * buildRequest. It then enqueues the call with the caller's callback. The page number comes from
 * the shared PageCache singleton, so it is whichever page number that cache last holds.
 */
package com.dalrira.news.feed.toutiaoad.remote;

import android.content.Context;

import com.dalrira.news.cache.PageCache;
import com.dalrira.news.feed.toutiaoad.ToutiaoApi;
import com.dalrira.news.feed.toutiaoad.ToutiaoConfig;
import com.dalrira.news.feed.toutiaoad.bean.ToutiaoAdReq;
import com.dalrira.news.feed.toutiaoad.bean.v2.ToutiaoAd;
import com.dalrira.news.utils.AndroidUtils;
import com.dalrira.news.utils.CodecUtils;
import com.dalrira.news.utils.DeviceUtils;
import com.dalrira.news.utils.common.LocationHelper;
import retrofit2.Callback;

public class DspAdLoader implements AdLoader<ToutiaoAd> {
    private Context context;
    private ToutiaoApi adService;

    public DspAdLoader(Context context, ToutiaoApi adService) {
        this.adService = adService;
        this.context = context;
    }

    @Override
    public void load(Callback callback) {
        // index 1 holds the latitude, index 2 the longitude
        double[] locations = LocationHelper.getLocation(context);
        String request = buildRequest(locations);
        // Page type is fixed to "list". The two nulls and the literal "null" string are passed
        // through as-is.
        adService.fetchAds(
                "list",
                null, null,
                PageCache.getInstance().getLastPageNum(),
                "null",
                locations[1],
                locations[2],
                request).enqueue(callback);
    }

    /**
     * Chains setters on ToutiaoAdReq and returns its build() result, which is the string sent as
     * the request argument. Coordinates become strings by concatenation, e.g. 39.9 becomes "39.9".
     */
    private String buildRequest(double[] locations) {
        return new ToutiaoAdReq()
                .setSofttype(ToutiaoConfig.sourceName)
                .setSoftname(ToutiaoConfig.sdkName)
                .setIme(CodecUtils.MD5(DeviceUtils.getDeviceIdOrAndroidId(context)))
                .setAppqid(ToutiaoConfig.osTag)
                .setApptypeid(ToutiaoConfig.appTag)
                .setVer(AndroidUtils.getVersionName(context))
                .setOs(AndroidUtils.getFormatOsVersion())
                .setTtaccid("null")
                .setAppver(AndroidUtils.getFormatVersionName(context))
                .setDeviceid(DeviceUtils.getAndroidID(context))
                .setLat("" + locations[1])
                .setLng("" + locations[2])
                .build();
    }
}
