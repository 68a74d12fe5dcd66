/*
 * Front end of event reporting. A private instance created at class load starts two handler
 * threads, and much of the work is queued on the main one, so settings load, event storage and tag
 * writes run in posting order on one background thread. init loads settings, network protocols and
 * a connectivity listener once per process. Events go either to EventDispatcher together with the
 * main handler or, through postEvent, into EventStore. The listener triggers uploads when the
 * network becomes available or the screen turns on, depending on whether a last send date has been
 * recorded.
 */
package com.dalrira.news.sdk.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.dalrira.news.sdk.report.util.ConnectivityMonitor;
import com.dalrira.news.sdk.report.util.EventPayloadBuilder;
import com.dalrira.news.sdk.report.util.Logger;
import com.dalrira.news.sdk.report.util.PolicyStore;
import com.dalrira.news.sdk.report.util.PrefStore;
import com.dalrira.news.sdk.report.util.PrefWriter;
import com.dalrira.news.sdk.report.util.ReportSettings;
import com.dalrira.news.sdk.report.util.TagStore;
import com.dalrira.news.sdk.report.util.UploadUrlProvider;
import com.dalrira.news.sdk.report.sender.DataSender;
import com.dalrira.news.sdk.report.dispatch.EventDispatcher;
import com.dalrira.news.sdk.report.store.EventStore;
import com.dalrira.news.sdk.report.network.NetworkReporter;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 事件上报门面类
 */
public class StatAgent {

    /**
     * 上报等级
     */
    public enum UploadLevel {
        L1,
        L5,
        L9
    }

    /**
     * 上报通道类型
     */
    public enum ReportChannel {
        A,B
    }

    private static long lastReportTime = 0;
    private static String lastEventTag = null;
    private static long lastEventTime = 0;
    private static String lastSessionId = null;
    private static Handler mainHandler;
    private static Handler timelyHandler;
    /**
     * Constructing this instance during class initialization is what creates mainHandler and
     * timelyHandler, so both are set before any static method runs.
     */
    private static StatAgent instance = new StatAgent();
    private static boolean initialized = false;
    private static boolean reportEnabled = true;
    /**
     * Guards against queueing a second immediate upload while one is still pending on mainHandler.
     */
    private static boolean immediateSending = false;
    private static boolean startupReport = true;
    private static boolean dataReady = false;
    private static boolean closed = false;
    private static String logTag = "QHStatAgent";
    private static boolean immediateReport = false;
    /**
     * Held only in memory; getChannelName reads this field, not the preference written by
     * setChannelName.
     */
    private static String channelName;

    public static void setImmediateReport(boolean immediate) {
        immediateReport = immediate;
    }

    private StatAgent() {
        HandlerThread ht = new HandlerThread("QHStatAgent");
        ht.start();
        HandlerThread ht2 = new HandlerThread("QHStatAgent_Timely");
        ht2.start();
        mainHandler = new Handler(ht.getLooper());
        timelyHandler = new Handler(ht2.getLooper());
    }

    /**
     * 初始化方法（线程安全）
     *
     * @param context 应用上下文
     */
    public synchronized static void init(Context context) {
        // Runs once; initialized is set even when setup threw, so a failed init is not retried.
        if (!initialized) {
            try {
                Context appContext = context.getApplicationContext();
                ReportSettings.init(appContext);
                NetworkReporter.initProtocols(appContext);
                startConnectivityListener(appContext);
                // 在后台线程加载配置
                Runnable task = new Runnable() {

                    @Override
                    public void run() {
                        // Errors here, including out-of-memory and stack overflow, are swallowed
                        // so a bad config cannot end the handler thread.
                        try {
                            ReportSettings.loadConfig(appContext);
                            try {
                                DataSender.init(appContext);
                            } catch (Exception e) {
                                Logger.error(logTag, "", e);
                            }
                        } catch (OutOfMemoryError e) {
                        } catch (StackOverflowError e) {
                        } catch (Exception e) {
                        }
                    }
                };
                // Config loading and DataSender setup run on mainHandler, so tasks posted
                // afterwards to the same handler run after them.
                mainHandler.post(task);

            } catch (Exception e) {
                // The error event is posted, not sent directly; by the time sendEvent calls init
                // on the handler thread, this synchronized call has finished and initialized is
                // true.
                if (Logger.hasFlag(ReportSettings.getFlags(context), 2)) {
                    postEvent(context, Logger.getStackTrace(e), "dcsdk");
                }
                Logger.error(logTag, "", e);
            }

            initialized = true;
        }
    }

    /**
     * 监听网络变化与亮屏，满足条件时触发上报
     *
     * @param context 应用上下文
     */
    private static void startConnectivityListener(Context context) {
        Logger.debug(logTag, "startListener");
        ConnectivityMonitor.ConnectivityListener connectivityListener = new ConnectivityMonitor.ConnectivityListener() {
            @Override
            public void onConnectivityChanged(boolean networkIsAvailable, int networkClass) {
                Logger.debug(logTag, "onConnectivityChanged:networkIsAvailable=" + networkIsAvailable + ",networkClass=" + networkClass);
                if (networkIsAvailable) {
                    triggerReport();
                }
            }

            @Override
            public void onScreenOn(boolean networkIsAvailable, int networkClass) {
                Logger.debug(logTag, "onScreenOn:networkIsAvailable=" + networkIsAvailable + ",networkClass=" + networkClass);
                // 亮屏时，如果当前网络可用，就触发上报
                if (networkIsAvailable) {
                    triggerReport();
                }
            }

            @Override
            public void onScreenOff(boolean networkIsAvailable, int networkClass) {
            }

            /**
             * 触发报告
             */
            private void triggerReport() {
                // Nothing is uploaded until a start date has been recorded.
                if (PrefStore.hasValue(context, PrefStore.PrefKey.StartDate.name())) {
                    // Without a last send date, an immediate upload is queued only if
                    // immediateReport is on; with one, a separate thread waits one second and
                    // uploads only when EventStore holds data.
                    if (!PrefStore.hasValue(context, PrefStore.PrefKey.LastSendDate.name())) {
                        if (immediateReport == true) {
                            Logger.debug(logTag, "立即上报");
                            if (!immediateSending) {
                                immediateSending = true;
                                Runnable upload = new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.upload(context, true);
                                        // Cleared after the upload returns, on the handler thread,
                                        // so the next trigger can queue another.
                                        immediateSending = false;
                                    }
                                };
                                mainHandler.post(upload);
                            }
                        }

                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1000L);
                                    // 有待发送的数据时触发上报
                                    if (!EventStore.isEmpty(context)) {
                                        Logger.debug(logTag, "has data, starting...");
                                        Logger.upload(context, false);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }).start();
                    }
                }
            }
        };
        ConnectivityMonitor.register(context.getApplicationContext(), connectivityListener);
    }

    /**
     * 事件上报接口
     *
     * @param context   应用上下文
     * @param eventId   事件 id
     * @param eventAttr 事件属性
     */
    public static void postEvent(Context context, final String eventId, final String eventAttr) {
        // The application context is captured so the queued task does not hold the caller's
        // context.
        final Context appContext = context.getApplicationContext();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    sendEvent(appContext, eventId, eventAttr);
                } catch (OutOfMemoryError e) {
                    Logger.error(logTag, "", e);
                } catch (Exception e) {
                }
            }
        };
        mainHandler.post(task);
    }

    /**
     * 事件上报方法
     *
     * @param context   应用上下文
     * @param eventId   事件 id
     * @param eventAttr 事件属性
     */
    private static void sendEvent(Context context, String eventId, String eventAttr) {
        // Calling init here covers events posted before any explicit init; after the first call it
        // returns at once.
        init(context);

        // "dcsdk" 事件最多上报 3 次
        if (eventAttr != null && eventAttr.equalsIgnoreCase("dcsdk")) {
            // The count applies only to the attribute dcsdk, compared case-insensitively, and
            // lives in ReportSettings; a fourth such event is dropped before it is built or
            // stored.
            if (ReportSettings.sdkErrorCount >= 3) {
                return;
            }
            ReportSettings.sdkErrorCount++;
        }
        JSONObject eventPayload = EventPayloadBuilder.build(eventId, context, eventAttr);
        Logger.debug(logTag, eventPayload.toString());
        // The event is saved first; the immediate upload below happens only if crash reporting is
        // enabled in StatConfig and Logger allows uploading.
        EventStore.save(context.getApplicationContext(), UploadUrlProvider.getUrl(context.getApplicationContext()), eventPayload, true);
        if (StatConfig.isCrashReportEnabled(context.getApplicationContext()) && Logger.canUpload(context.getApplicationContext())) {
            Logger.upload(context, true);
        }
    }

    public static void reportEvent(Context context, String eventId, HashMap<String, String> map) {
        // Every event from this entry point has count 1, level L5, channel A, and no label or
        // extras.
        dispatchEvent(context, eventId, null, map, 1, UploadLevel.L5, ReportChannel.A, null, null);
    }

    /**
     * 事件上报接口
     *
     * @param ctx              上下文
     * @param id               事件 id
     * @param label            事件标签
     * @param map              事件键值对属性
     * @param acc              事件累加属性
     * @param uploadLevel      上报等级
     * @param reportChannel    上报通道
     * @param eventExtraString 附加字符串
     * @param eventExtra       附加数据
     */
    private static void dispatchEvent(Context ctx, String id, String label, HashMap<String, String> map,
                                      int acc, UploadLevel uploadLevel, ReportChannel reportChannel, String eventExtraString, EventExtra eventExtra) {
        // uploadLevel.name() is logged here, so uploadLevel must be non-null; the only caller
        // passes L5.
        Logger.debug(logTag, "onEvent:" + id + ",DataUploadLevel:" + uploadLevel.name());
        init(ctx);

        EventDispatcher.dispatch(mainHandler, ctx.getApplicationContext(), id, label, map, acc, uploadLevel, reportChannel, eventExtraString, eventExtra);
    }

    /**
     * 设置上报策略，仅接受 0 和 1
     *
     * @param context
     * @param reportType 上报策略
     */
    @SuppressLint("InlinedApi")
    public static void setReportPolicy(Context context, int reportType) {
        init(context);
        Context appContext = context.getApplicationContext();
        Logger.debug("reportType", reportType + "");
        //设置上传策略
        if (reportType == 0 || reportType == 1) {
            // Values other than 0 and 1 are ignored, store included. Moving from 0 to 1 starts an
            // upload, moving from 1 to 0 cancels uploads, and setting the current value again only
            // rewrites it.
            if (reportType == 1 && Logger.getReportPolicy(appContext) == 0) {
                Logger.upload(appContext, false);
            } else if (reportType == 0 && Logger.getReportPolicy(appContext) == 1) {
                Logger.cancelUpload(appContext);
            }
            PolicyStore.put("QH_SDK_ReportPolicy", appContext, "local_report_policy", Long.valueOf(reportType));
        }
    }

    /**
     * 设置自定义 Tag
     *
     * @param context 应用上下文
     * @param tag     自定义 Tag
     */
    public static void setTag(Context context, final String tag) {
        final Context appContext = context.getApplicationContext();
        // Writing on mainHandler keeps the tag update ordered with queued events; the tag goes
        // both to TagStore and to Logger's preferences under key tag.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                TagStore.save(appContext, "tag", tag);
                PrefWriter.put(Logger.getPreferences(appContext), "tag", tag);
            }
        };
        mainHandler.post(task);
    }

    /**
     * 设置渠道名称
     *
     * @param context 应用上下文
     * @param name    渠道名称
     */
    public static void setChannelName(Context context, String name) {
        // Runs synchronously on the caller's thread, unlike setTag, and saves under key ch.
        channelName = name;
        PrefWriter.put(Logger.getPreferences(context), "ch", name);
    }

    /**
     * 获取渠道名称
     *
     * @param context 应用上下文
     * @return 渠道名称
     */
    public static String getChannelName(Context context) {
        // The context is not used; this returns null until setChannelName has run in this process.
        return channelName;
    }

    public static boolean isDataReady() {
        return dataReady;
    }

}
