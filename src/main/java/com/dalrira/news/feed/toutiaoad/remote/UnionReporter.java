/*
 * Sends tracking events for ads described by CacheAdDataBean. Open and show events go to the ad's
 * own reporturl as one aggregated request, with the ad's tracking URLs joined into a single field.
 * When the ad's isclientreport flag is 1, each tracking URL is also pinged directly from the
 * device first. Overtime events go to a separate endpoint with their own report shape. All calls
 * are enqueued asynchronously, and their outcomes are only logged.
 */
package com.dalrira.news.feed.toutiaoad.remote;

import android.content.Context;
import android.text.TextUtils;

import com.dalrira.news.cache.PageCache;
import com.dalrira.news.feed.toutiaoad.ToutiaoApi;
import com.dalrira.news.feed.toutiaoad.ToutiaoConfig;
import com.dalrira.news.feed.toutiaoad.bean.Result;
import com.dalrira.news.feed.toutiaoad.bean.ToutiaoAdOvertimeReport;
import com.dalrira.news.feed.toutiaoad.bean.ToutiaoCacheAdReport;
import com.dalrira.news.feed.toutiaoad.bean.v2.ToutiaoCacheAdResp;
import com.dalrira.news.feed.toutiaoad.helper.NoBody;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.AndroidUtils;
import com.dalrira.news.utils.CodecUtils;
import com.dalrira.news.utils.DeviceUtils;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.common.LocationHelper;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;

public class UnionReporter implements EventReporter {
    private Context context;
    private ToutiaoApi adService;
    /**
     * Integer codes used below: 1 marks client-side reporting, the show request type and the
     * overtime type; 2 marks the open request type.
     */
    private final int codeOne = 1;
    private final int codeTwo = 2;
    private final int codeThree = 3;
    private final int codeFour = 4;
    private final int codeFive = 5;

    public UnionReporter(Context context, ToutiaoApi adService) {
        this.adService = adService;
        this.context = context;
    }

    @Override
    public void reportOpen(FeedData feedData) {
        // Requires a CacheAdDataBean extra object; a FeedData holding another type fails this
        // cast.
        ToutiaoCacheAdResp.CacheAdDataBean extraObj = (ToutiaoCacheAdResp.CacheAdDataBean) feedData.getExtraObj();
        Logger.logDebugWithTag("ToutiaoReporter", "report ad open event to union , adv_id = %s", extraObj.getAdv_id());

        List<String> clickrep = extraObj.getClickrep();
        String reporturl = extraObj.getReporturl();
        // With no reporturl nothing is sent at all, not even the direct client pings, because they
        // sit inside this check.
        if (!TextUtils.isEmpty(reporturl)) {
            if (extraObj.getIsclientreport() == codeOne) {
                // Direct pings are enqueued before the aggregated report, but each runs
                // independently, so their completion order is not fixed.
                reportClientUrls(clickrep);
            }
            ToutiaoCacheAdReport report = buildReport(extraObj);
            joinReportUrls(clickrep, report);
            // Request type 2 marks an open event; reportShow uses 1 for the same endpoint.
            report.setReqtype(codeTwo);
            reportUrl(reporturl, report);
        }
    }

    @Override
    public void reportShow(FeedData feedData) {
        ToutiaoCacheAdResp.CacheAdDataBean extraObj = (ToutiaoCacheAdResp.CacheAdDataBean) feedData.getExtraObj();
        Logger.logDebugWithTag("ToutiaoReporter", "report ad show event to union , adv_id = %s", extraObj.getAdv_id());

        List<String> showrep = extraObj.getShowrep();
        String reporturl = extraObj.getReporturl();
        if (!TextUtils.isEmpty(reporturl)) {
            if (extraObj.getIsclientreport() == codeOne) {
                reportClientUrls(showrep);
            }
            ToutiaoCacheAdReport report = buildReport(extraObj);
            joinReportUrls(showrep, report);
            // Request type 1 separates the show event from an open sent to the same reporturl.
            report.setReqtype(codeOne);
            reportUrl(reporturl, report);
        }
    }

    // Joins the urls into one tab-terminated string
    private void joinReportUrls(List<String> showrep, ToutiaoCacheAdReport report) {
        // For ["a", "b"] the result is "a\tb\t", trailing tab included; an empty list yields an
        // empty string.
        StringBuilder builder = new StringBuilder();
        for (String url : showrep) {
            builder.append(url).append("\t");
        }
        report.setReporturl(builder.toString());
    }

    /**
     * Pings each URL in order without waiting for responses, and response bodies are discarded
     * through NoBody.
     */
    private void reportClientUrls(List<String> clickrep) {
        for (String url : clickrep) {
            pingUrl(url);
        }
    }

    @Override
    public void reportOvertime(FeedData feedData) {
        ToutiaoCacheAdResp.CacheAdDataBean extraObj = (ToutiaoCacheAdResp.CacheAdDataBean) feedData.getExtraObj();
        Logger.logDebugWithTag("ToutiaoReporter", "report ad overtime event to union , adv_id = %s", extraObj.getAdv_id());

        // Unlike open and show, overtime does not depend on reporturl or isclientreport; once the
        // cast succeeds, it always sends to the reportOvertime endpoint.
        ToutiaoAdOvertimeReport report = buildOvertimeReport(extraObj);
        Call<Result> call = adService.reportOvertime(
                report.getQid(),
                report.getSlotid(),
                report.getAdvid(),
                report.getImei(),
                report.getDeviceid(),
                report.getMac(),
                report.getOs(),
                report.getVer(),
                report.getAppver(),
                report.getTypeid(),
                report.getSofttype(),
                report.getSoftname(),
                report.getTtaccid(),
                report.getPgnum(),
                report.getIdx(),
                report.getCurrentcache(),
                report.getType(),
                report.getAdsource(),
                report.getPosition());
        call.enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                // Success here is judged by HTTP 200 alone, whereas the other reports check the
                // body status.
                Logger.logDebugWithTag("ToutiaoReporter", "overtime report status = %s", response.code() == 200 ? "success" : "failed");
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                Logger.logErrorWithTag("ToutiaoReporter", "overtime report failed", t);
                t.printStackTrace();
            }
        });
    }

    /**
     * Built from configuration, device identifiers and the ad's index and source. imei is an MD5
     * digest, and pgnum is the last page number in PageCache at the time of reporting.
     */
    private ToutiaoAdOvertimeReport buildOvertimeReport(ToutiaoCacheAdResp.CacheAdDataBean extraObj) {
        ToutiaoAdOvertimeReport report = new ToutiaoAdOvertimeReport();
        report.setQid(ToutiaoConfig.osTag);
        report.setSlotid(ToutiaoConfig.listAdvTag);
        report.setAdvid(extraObj.getAdv_id());
        report.setImei(CodecUtils.MD5(DeviceUtils.getDeviceIdOrAndroidId(context)));
        report.setDeviceid(DeviceUtils.getAndroidID(context));
        report.setMac(DeviceUtils.getMacAddress());
        report.setOs("Android");
        report.setVer(AndroidUtils.getOsVersion());
        report.setAppver(ToutiaoConfig.sdkVersion);
        report.setTypeid(ToutiaoConfig.appTag);
        report.setSofttype(ToutiaoConfig.sourceName);
        report.setSoftname(ToutiaoConfig.sdkName);
        report.setTtaccid("null");
        report.setPgnum(PageCache.getInstance().getLastPageNum());
        report.setIdx(extraObj.getAdidx());
        // currentcache is -1 and type is 1 for every overtime report, while the cache loader sends
        // currentcache 10.
        report.setCurrentcache(-1);
        report.setType(codeOne);
        report.setAdsource(extraObj.getSource());
        report.setPosition("null");
        return report;
    }

    /**
     * Carries identifiers, the ad's URL as the to field, its index and page, location and a
     * timestamp taken now. reporturl and reqtype are left unset here and are filled in by the
     * caller before sending.
     */
    private ToutiaoCacheAdReport buildReport(ToutiaoCacheAdResp.CacheAdDataBean extraObj) {
        ToutiaoCacheAdReport report = new ToutiaoCacheAdReport();
        report.setSoftname(ToutiaoConfig.sdkName);
        report.setSofttype(ToutiaoConfig.sourceName);
        report.setPosition("null");
        report.setAdvId(extraObj.getAdv_id());
        report.setImei(CodecUtils.MD5(DeviceUtils.getDeviceIdOrAndroidId(context)));
        report.setQid(ToutiaoConfig.osTag);
        report.setTypeid(ToutiaoConfig.appTag);
        report.setVer(ToutiaoConfig.sdkVersion);
        report.setTtaccid("null");
        report.setDeviceid(DeviceUtils.getAndroidID(context));
        report.setOs(AndroidUtils.getFormatOsVersion());
        report.setNewstype("null");
        report.setFrom("null");
        report.setTo(extraObj.getUrl());
        report.setIdx(extraObj.getAdidx());
        report.setPgnum(PageCache.getInstance().getLastPageNum());
        report.setRefer("null");
        // Coordinates become strings by concatenation, e.g. a latitude of 31.2 becomes "31.2".
        report.setLat("" + LocationHelper.getLatitude(context));
        report.setLng("" + LocationHelper.getLongitude(context));
        report.setCoortime("" + System.currentTimeMillis());
        report.setUseragent(DeviceUtils.getUserAgent());
        // The isclientreport flag is echoed back and matches whether reportClientUrls ran for this
        // event.
        report.setIsclientreport(extraObj.getIsclientreport());
        return report;
    }

    /**
     * Issues a request through pingUrl and logs only the host and HTTP status. Failures are logged
     * at debug level, not error.
     */
    private void pingUrl(String url) {
        Call<NoBody> call = adService.pingUrl(url);
        call.enqueue(new Callback<NoBody>() {
            @Override
            public void onResponse(Call<NoBody> call, Response<NoBody> response) {
                Logger.logDebugWithTag("ToutiaoReporter", "report host: %s , status: %s ",
                        call.request().url().host(),
                        response.code());
            }

            @Override
            public void onFailure(Call<NoBody> call, Throwable t) {
                Logger.logDebugWithTag("ToutiaoReporter", "report failed. host: %s",
                        call.request().url().host());
                t.printStackTrace();
            }
        });
    }

    /**
     * Sends every report field, including the tab-joined URLs and the request type, to the
     * ad-specific reporturl. Success requires a parsed body with status 1.
     */
    private void reportUrl(String url, ToutiaoCacheAdReport report) {
        Call<Result> call = adService.reportClientUrl(url,
                report.getSofttype(),
                report.getSoftname(),
                report.getPosition(),
                report.getAdvId(),
                report.getImei(),
                report.getQid(),
                report.getTypeid(),
                report.getVer(),
                report.getTtaccid(),
                report.getDeviceid(),
                report.getOs(),
                report.getNewstype(),
                report.getFrom(),
                report.getTo(),
                report.getIdx(),
                report.getPgnum(),
                report.getRefer(),
                report.getReporturl(),
                report.getReqtype(),
                report.getLat(),
                report.getLng(),
                report.getCoortime(),
                report.getUseragent(),
                report.getIsclientreport()
        );
        call.enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                Logger.logDebugWithTag("ToutiaoReporter", "report status = %s", response.body() != null && response.body().getStatus() == 1 ? "success" : "failed");
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                Logger.logErrorWithTag("ToutiaoReporter", "report failed", t);
                t.printStackTrace();
            }
        });
    }
}
