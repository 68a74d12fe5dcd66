/*
 * Fetches list-slot ads from the cache endpoint of ToutiaoApi. load builds a ToutiaoCacheAdReq
 * from device, network, location and configuration data, serializes it to JSON with Gson and
 * enqueues the request. The caller's callback receives either the response or the failure. The
 * request is rebuilt on every call, so device, network and location values reflect the moment of
 * loading rather than any earlier state.
 */
package com.dalrira.news.feed.toutiaoad.remote;

import android.content.Context;

import com.google.gson.Gson;
import com.dalrira.news.feed.toutiaoad.ToutiaoApi;
import com.dalrira.news.feed.toutiaoad.ToutiaoConfig;
import com.dalrira.news.feed.toutiaoad.bean.ToutiaoCacheAdReq;
import com.dalrira.news.feed.toutiaoad.bean.v2.ToutiaoAd;
import com.dalrira.news.utils.AndroidUtils;
import com.dalrira.news.utils.CodecUtils;
import com.dalrira.news.utils.DeviceUtils;
import com.dalrira.news.utils.NetworkUtils;
import com.dalrira.news.utils.common.LocationHelper;
import retrofit2.Callback;

public class CacheAdLoader implements AdLoader<ToutiaoAd> {
    private Context context;
    private ToutiaoApi adService;

    public CacheAdLoader(Context context, ToutiaoApi adService) {
        this.adService = adService;
        this.context = context;
    }

    @Override
    public void load(Callback callback) {
        ToutiaoCacheAdReq request = buildRequest();
        Gson gson = new Gson();
        String json = gson.toJson(request);

        adService.fetchCacheAds(
                json
        ).enqueue(callback);
    }

    private ToutiaoCacheAdReq buildRequest() {
        ToutiaoCacheAdReq request = new ToutiaoCacheAdReq();
        request.setSlotid(ToutiaoConfig.listAdvTag);
        request.setSlottype(ToutiaoCacheAdReq.SLOT_TYPE_LIST);
        // Slot size is fixed at 720 by 405 pixels, a 16:9 frame, and is sent as strings.
        request.setSlotwidth("720");
        request.setSlotheight("405");
        request.setDeviceid(DeviceUtils.getAndroidID(context));
        request.setDevicetype(DeviceUtils.isTabletDevice(context) ? ToutiaoCacheAdReq.DEVICE_TYPE_TABLET : ToutiaoCacheAdReq.DEVICE_TYPE_PHONE);
        request.setVendor(DeviceUtils.getVendor());
        request.setModel(DeviceUtils.getModel());
        request.setDeviceheight(DeviceUtils.getDeviceHeight());
        request.setDevicewidth(DeviceUtils.getDeviceWidth());
        // The imei field carries an MD5 digest of the value from getDeviceIdOrAndroidId, not the
        // raw identifier.
        request.setImei(CodecUtils.MD5(DeviceUtils.getDeviceIdOrAndroidId(context)));
        request.setOs("Android");
        request.setOsver(AndroidUtils.getOsVersion());
        request.setMac(DeviceUtils.getMacAddress());
        request.setNetwork(getNetworkType());
        request.setOperatortype(getOperatorType());
        request.setSofttype(ToutiaoConfig.sourceName);
        request.setSoftname(ToutiaoConfig.sdkName);
        // Position, source URL and ttaccid are sent as the literal string "null", not as a JSON
        // null.
        request.setPosition("null");
        request.setSrcurl("null");
        request.setQid(ToutiaoConfig.osTag);
        request.setTypeid(ToutiaoConfig.appTag);
        request.setAppver(ToutiaoConfig.sdkVersion);
        request.setTtaccid("null");
        request.setLat(LocationHelper.getLatitude(context));
        request.setLng(LocationHelper.getLongitude(context));
        // The coordinate time is stamped when the request is built, using the current clock.
        request.setCoordtime(System.currentTimeMillis());
        request.setUseragent(DeviceUtils.getUserAgent());
        // currentcache is sent as 10 on every request.
        request.setCurrentcache(10);

        return request;
    }

    private int getOperatorType() {
        return DeviceUtils.getMobileType(context);
    }

    /**
     * Maps the network label to request constants, e.g. "4G" becomes NET_CELL_4G. Any label
     * outside WIFI, 4G, 3G and 2G, such as "5G", keeps NET_UNKNOWN. Matching is exact and
     * case-sensitive.
     */
    private int getNetworkType() {
        int networkType = ToutiaoCacheAdReq.NET_UNKNOWN;
        switch (NetworkUtils.getNetworkType(context)) {
            case "WIFI":
                networkType = ToutiaoCacheAdReq.NET_WIFI;
                break;
            case "4G":
                networkType = ToutiaoCacheAdReq.NET_CELL_4G;
                break;
            case "3G":
                networkType = ToutiaoCacheAdReq.NET_CELL_3G;
                break;
            case "2G":
                networkType = ToutiaoCacheAdReq.NET_CELL_2G;
                break;
        }
        return networkType;
    }
}
