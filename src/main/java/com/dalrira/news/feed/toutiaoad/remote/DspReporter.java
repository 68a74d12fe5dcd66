/*
 * Sends DSP ad tracking events. For an open or show event it reads the ad's AdDataBean from the
 * FeedData and builds one ToutiaoAdReport with device, app and page data. It then issues one GET
 * per tracking URL in the ad's click or show list, each carrying the same report fields. Calls are
 * fire-and-forget, and their results are only logged. Overtime events are accepted but produce no
 * request.
 */
package com.dalrira.news.feed.toutiaoad.remote;

import android.content.Context;

import com.dalrira.news.cache.PageCache;
import com.dalrira.news.feed.toutiaoad.ToutiaoApi;
import com.dalrira.news.feed.toutiaoad.ToutiaoConfig;
import com.dalrira.news.feed.toutiaoad.bean.Result;
import com.dalrira.news.feed.toutiaoad.bean.ToutiaoAdReport;
import com.dalrira.news.feed.toutiaoad.bean.v2.ToutiaoAdResp;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.AndroidUtils;
import com.dalrira.news.utils.CodecUtils;
import com.dalrira.news.utils.DeviceUtils;
import com.dalrira.news.utils.Logger;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;

public class DspReporter implements EventReporter {
    private Context context;
    private ToutiaoApi adService;

    public DspReporter(Context context, ToutiaoApi adService) {
        this.adService = adService;
        this.context = context;
    }

    @Override
    public void reportOpen(FeedData feedData) {
        // The extra object must be an AdDataBean; a FeedData holding another type fails this cast
        // with ClassCastException.
        ToutiaoAdResp.AdDataBean extraObj = (ToutiaoAdResp.AdDataBean) feedData.getExtraObj();
        Logger.logDebugWithTag("ToutiaoReporter", "report ad open event to dsp , adv_id = %s", extraObj.getAdv_id());

        List<String> clickrep = extraObj.getClickrep();
        ToutiaoAdReport report = buildReport(feedData);
        reportUrls(clickrep, report);
    }

    @Override
    public void reportShow(FeedData feedData) {
        ToutiaoAdResp.AdDataBean extraObj = (ToutiaoAdResp.AdDataBean) feedData.getExtraObj();
        Logger.logDebugWithTag("ToutiaoReporter", "report ad show event to dsp , adv_id = %s", extraObj.getAdv_id());

        List<String> showrep = extraObj.getShowrep();
        ToutiaoAdReport report = buildReport(feedData);
        reportUrls(showrep, report);
    }

    /**
     * Enqueues requests in list order without waiting for any of them. An empty list sends
     * nothing, and three URLs give three independent calls.
     */
    private void reportUrls(List<String> urls, ToutiaoAdReport report) {
        for (int i = 0; i < urls.size(); i++) {
            String url = urls.get(i);
            reportUrl(url, report);
        }
    }

    /**
     * Overtime is a no-op for DSP ads, so callers can invoke it uniformly through EventReporter.
     */
    @Override
    public void reportOvertime(FeedData feedData) {

    }

    /**
     * Fields mix configuration constants, device identifiers and per-ad data. adpgnum is the last
     * page number held in PageCache at the time of reporting.
     */
    private ToutiaoAdReport buildReport(FeedData feedData) {
        ToutiaoAdReport report = new ToutiaoAdReport();
        report.setSofttype(ToutiaoConfig.sourceName);
        report.setSoftname(ToutiaoConfig.sdkName);
        report.setFrUrl("null");
        report.setGgUrl(feedData.getUrl());
        ToutiaoAdResp.AdDataBean extraObj = (ToutiaoAdResp.AdDataBean) feedData.getExtraObj();
        report.setGgId(extraObj.getAdv_id());
        report.setIme(CodecUtils.MD5(DeviceUtils.getDeviceIdOrAndroidId(context)));
        report.setAppqid(ToutiaoConfig.osTag);
        report.setAppTypeId(ToutiaoConfig.appTag);
        report.setVer(ToutiaoConfig.sdkVersion);
        report.setOs(AndroidUtils.getFormatOsVersion());
        report.setTtaccid("null");
        report.setAppver(AndroidUtils.getVersionName(context));
        report.setDeviceid(DeviceUtils.getAndroidID(context));
        // Page type "list" matches the page type DspAdLoader requests ads with.
        report.setPgtype("list");
        report.setAdpgnum(PageCache.getInstance().getLastPageNum());
        report.setAdidx(extraObj.getAdidx());
        return report;
    }

    /**
     * Passes the full tracking URL plus every report field to reportGetUrl, so the target endpoint
     * comes from the ad rather than being fixed.
     */
    private void reportUrl(String url, ToutiaoAdReport report) {
        Call<Result> call = adService.reportGetUrl(url,
                report.getSofttype(),
                report.getSoftname(),
                report.getFrUrl(),
                report.getGgUrl(),
                report.getGgId(),
                report.getIme(),
                report.getAppqid(),
                report.getAppTypeId(),
                report.getVer(),
                report.getOs(),
                report.getTtaccid(),
                report.getAppver(),
                report.getDeviceid(),
                report.getPgtype(),
                report.getAdpgnum(),
                report.getAdidx());
        call.enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                // Success requires a parsed body with status 1. An HTTP error or an empty body
                // logs "failed" and is not retried.
                Logger.logDebugWithTag("ToutiaoReporter", "report status = %s", response.body() != null && response.body().getStatus() == 1 ? "success" : "failed");
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                // Network or conversion errors land here; they are logged and dropped.
                Logger.logErrorWithTag("ToutiaoReporter", "report failed", t);
                t.printStackTrace();
            }
        });
    }
}
