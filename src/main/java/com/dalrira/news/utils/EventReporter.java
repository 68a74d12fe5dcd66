/*
 * Reports analytics events through EventFacade, merging a shared set of common fields with
 * per-event fields. A lazily created singleton is configured by init, which stores the context and
 * seeds version, country and operator fields; put adds further common fields. Each report method
 * maps the source name to a numeric id, builds its event-specific map and hands it to report,
 * which merges and sends on a background task. Until init has set a context, every report call is
 * dropped.
 */
package com.dalrira.news.utils;

import android.content.Context;
import android.text.TextUtils;

import com.dalrira.news.sdk.report.EventFacade;

import java.util.HashMap;

public class EventReporter {

    private Context context;

    /**
     * Common fields sent with every event; read on the background thread when each task runs.
     */
    private HashMap<String, Object> params = new HashMap<>();

    private static EventReporter instance;

    /**
     * Values for the RequestStatus field. They are public and non-final, so the reported numbers
     * are whatever these hold at call time.
     */
    public static int STATUS_FAILED = 0; // 失败
    public static int STATUS_SUCCEEDED = 1; // 成功

    /**
     * Values for the RequestWay field of reportNewsRequest.
     */
    public static int WAY_DEFAULT = 0; // 默认
    public static int WAY_RETRY = 1; // 重试
    public static int WAY_CACHE = 2; // 缓存
    public static int WAY_NETWORK = 3; // 网络

    /**
     * synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized EventReporter getInstance() {
        if (instance == null) {
            instance = new EventReporter();
        }
        return instance;
    }

    /**
     * After release, the next getInstance builds a fresh reporter with no context and no common
     * fields, so init must run again before events are sent.
     */
    public static void release() {
        if (null != instance) {
            instance = null;
        }
    }

    private EventReporter() {

    }

    /**
     * Returns this so it can be chained with put. Calling it again replaces the context and
     * overwrites the three seeded keys.
     */
    public EventReporter init(Context context) {
        this.context = context;
        put("Version", "1.6.0003");
        put("Country", DeviceUtils.getCountry(context));
        put("Operator", DeviceUtils.getOperator(context));
        return this;
    }

    /**
     * A key already present is replaced; the value applies to every later event.
     */
    public EventReporter put(String k, Object v) {
        params.put(k, v);
        return this;
    }

    /**
     * Maps known news source names to fixed ids, for example "dftoutiao" gives 1 and "dftoutiao2"
     * gives 4. Any other name, including null, gives -1.
     */
    private int getNewsSourceId(String newsSource) {
        if (TextUtils.equals(newsSource, "360")) {
            return 0;
        } else if (TextUtils.equals(newsSource, "dftoutiao")) {
            return 1;
        } else if (TextUtils.equals(newsSource, "zhizi")) {
            return 2;
        } else if (TextUtils.equals(newsSource, "mobitech")) {
            return 3;
        } else if (TextUtils.equals(newsSource, "dftoutiao2")) {
            return 4;
        }
        return -1;
    }

    /**
     * Same scheme for ad sources: "hola" gives 3, and an unknown or null name gives -1.
     */
    private int getAdSourceId(String adSource) {
        if (TextUtils.equals(adSource, "qiku")) {
            return 0;
        } else if (TextUtils.equals(adSource, "ak")) {
            return 1;
        } else if (TextUtils.equals(adSource, "express")) {
            return 2;
        } else if (TextUtils.equals(adSource, "hola")) {
            return 3;
        } else if (TextUtils.equals(adSource, "dftoutiao")) {
            return 4;
        } else if (TextUtils.equals(adSource, "reaper")) {
            return 5;
        }
        return -1;
    }

    /**
     * 上报“新闻进入”事件的参数：
     * 新闻源
     */
    public void reportNewsEnter(String newsSource) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("NewsSource", getNewsSourceId(newsSource));
        report("NewsEnter", extra);
    }

    /**
     * 上报“新闻离开”事件的参数：
     * 新闻源
     */
    public void reportNewsLeave(String newsSource) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("NewsSource", getNewsSourceId(newsSource));
        report("NewsLeave", extra);
    }

    /**
     * 上报“新闻请求”事件的参数：
     * 新闻源
     * 请求方式
     * 请求状态
     */
    public void reportNewsRequest(String newsSource, int wayType, int status) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("NewsSource", getNewsSourceId(newsSource));
        extra.put("RequestWay", wayType);
        extra.put("RequestStatus", status);
        report("NewsRequest", extra);
    }

    /**
     * 上报“新闻显示”事件的参数：
     * 新闻源
     * 新闻id
     */
    public void reportNewsShow(String newsSource, String newsId) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("NewsSource", getNewsSourceId(newsSource));
        extra.put("NewsId", newsId);
        report("NewsShow", extra);
    }

    /**
     * 上报“新闻点击”事件的参数：
     * 新闻源
     * 新闻id
     */
    public void reportNewsClick(String newsSource, String newsId) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("NewsSource", getNewsSourceId(newsSource));
        extra.put("NewsId", newsId);
        report("NewsClick", extra);
    }

    /**
     * 上报“广告请求”事件的参数：
     * 广告来源
     * 请求状态
     */
    public void reportAdRequest(String adSource, int status) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("AdSource", getAdSourceId(adSource));
        extra.put("RequestStatus", status);
        report("AdRequest", extra);
    }

    /**
     * 上报“广告显示”事件的参数：
     * 广告来源
     * 广告id
     * 广告位置
     */
    public void reportAdShow(String adSource, String adId, int position) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("AdSource", getAdSourceId(adSource));
        extra.put("AdId", adId);
        extra.put("AdPosition", position);
        report("AdShow", extra);
    }

    /**
     * 上报“广告点击”事件的参数：
     * 广告来源
     * 广告id
     * 广告位置
     */
    public void reportAdClick(String adSource, String adId, int position) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("AdSource", getAdSourceId(adSource));
        extra.put("AdId", adId);
        extra.put("AdPosition", position);
        report("AdClick", extra);
    }


    /**
     * Fields are merged on the background thread, common params first and then extra, so an event
     * field wins over a common field with the same key. Because params is read when the task runs
     * rather than when report is called, a put made in between is included.
     */
    private void report(final String eventId, final HashMap<String, Object> extra) {
        if (null != context) {
            TaskExecutor.Task<Void> groupTask = new TaskExecutor.Task<Void>(false) {
                @Override
                public Void doInBackground() {
                    HashMap<String, Object> fields = new HashMap<>();
                    fields.putAll(params);
                    if (null != extra) {
                        fields.putAll(extra);
                    }
                    EventFacade.reportEvent(context,eventId,fields);
                    Logger.logDebugWithTag("EventReporter", "report e=%s%s", eventId, fields);
                    return null;
                }

            };
            TaskExecutor.submit(groupTask);
        }
    }

}
