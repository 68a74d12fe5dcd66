/*
 * Collects app, device and session values and turns them into the form parameter maps sent with
 * news requests and behaviour reports. create fills the fields from Build, DeviceUtils and fixed
 * product values, then calls refreshSession. getParams and getReportParams copy the fields into a
 * map once and rewrite the timestamp, network, MD5 token and session entries on every call.
 * Session state (uid, upack, sid, seq, sidAccessTime) lives in the preference file
 * com.dalrira.news.prefer.ZHIZI_SESSION and is read and written through the static helpers. prefs
 * must be set before either map is built.
 */
package com.dalrira.news.feed.zhizi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dalrira.news.utils.CodecUtils;
import com.dalrira.news.utils.DeviceUtils;
import com.dalrira.news.utils.PreferencesCache;
import com.dalrira.news.utils.TimeUtils;

import java.util.HashMap;
import java.util.Map;

public class ZhiziRequestParams {

    /**
     * String fields start as "", so a value that was never set either goes out as an empty string
     * or is skipped, depending on the cleanable flag in putParam.
     */
    private String productId = "";
    private String promotion = "";
    private String channel = "";
    private String fuid = "";
    private String appVer = "";
    private String tag = "";
    private String apiVer = "";
    private int platformType = 1;
    private String imei = "";
    private String aid = "";
    private String brand = "";
    private String model = "";
    private String osv = "";
    private String mcc = "";
    private String mnc = "";
    private String language = "";
    private String appLan = "";
    /**
     * Starts at 0 until setWidth is called; String.valueOf(0) is "0", which is not empty, so 0 is
     * still sent rather than dropped.
     */
    private int width;
    private int height;
    private String sessionKey = "";
    private String extraA = "";
    private String extraB = "";
    private String extraC = "";
    private int sdkFlag = 1;
    private String mac = "";
    /**
     * getParams, getReportParams and incrementSeq read this without a null check, so it must be
     * set first; create sets it.
     */
    private PreferencesCache prefs;

    private final String platform = "android";

    /**
     * Built on the first getParams call and then reused, so later field changes do not reach the
     * static entries, and each caller gets the same map object back.
     */
    private Map<String, String> paramCache;
    /**
     * Separate cache for reports, built the same way on the first getReportParams call.
     */
    private Map<String, String> reportParamCache;

    public ZhiziRequestParams() {
    }

    /**
     * Every String setter here ignores null, so the field keeps its previous value (initially "");
     * each one returns this for chaining.
     */
    public ZhiziRequestParams setAid(String aid) {
        if (aid != null) {
            this.aid = aid;
        }
        return this;
    }

    public ZhiziRequestParams setApiVer(String apiVer) {
        if (apiVer != null) {
            this.apiVer = apiVer;
        }
        return this;
    }

    public ZhiziRequestParams setAppLan(String appLan) {
        if (appLan != null) {
            this.appLan = appLan;
        }
        return this;
    }

    public ZhiziRequestParams setAppVer(String appVer) {
        if (appVer != null) {
            this.appVer = appVer;
        }
        return this;
    }

    public ZhiziRequestParams setBrand(String brand) {
        if (brand != null) {
            this.brand = brand;
        }
        return this;
    }

    public ZhiziRequestParams setLanguage(String language) {
        if (language != null) {
            this.language = language;
        }
        return this;
    }


    public ZhiziRequestParams setFuid(String fuid) {
        if (fuid != null) {
            this.fuid = fuid;
        }
        return this;
    }

    public ZhiziRequestParams setHeight(int height) {
        this.height = height;
        return this;
    }

    public ZhiziRequestParams setImei(String imei) {
        if (imei != null) {
            this.imei = imei;
        }
        return this;
    }

    public ZhiziRequestParams setMcc(String mcc) {
        if (mcc != null) {
            this.mcc = mcc;
        }
        return this;
    }

    public ZhiziRequestParams setMnc(String mnc) {
        if (mnc != null) {
            this.mnc = mnc;
        }
        return this;
    }

    public ZhiziRequestParams setModel(String model) {
        if (model != null) {
            this.model = model;
        }
        return this;
    }

    public ZhiziRequestParams setOsv(String osv) {
        if (osv != null) {
            this.osv = osv;
        }
        return this;
    }

    public ZhiziRequestParams setProductId(String productId) {
        if (productId != null) {
            this.productId = productId;
        }
        return this;
    }

    public ZhiziRequestParams setPromotion(String promotion) {
        if (promotion != null) {
            this.promotion = promotion;
        }
        return this;
    }

    public ZhiziRequestParams setWidth(int width) {
        this.width = width;
        return this;
    }

    public ZhiziRequestParams setPrefs(PreferencesCache prefs) {
        this.prefs = prefs;
        return this;
    }

    /**
     * Builds an instance from fixed product values plus device data, with Build.MODEL trimmed, and
     * uses the same default language for language and app_lan.
     */
    public static ZhiziRequestParams create(Context context, PreferencesCache prefs) {
        ZhiziRequestParams rp = new ZhiziRequestParams()
                .setProductId("360os")
                .setPromotion("360")
                .setAppVer("1.6.0003")
                .setApiVer("2.1.0")
                .setAppLan(getDefaultLanguage())
                .setLanguage(getDefaultLanguage())
                .setBrand(Build.BRAND)
                .setModel(Build.MODEL.trim())
                .setAid(DeviceUtils.getAndroidID(context))
                .setOsv(Build.VERSION.RELEASE)
                .setMcc(DeviceUtils.getMcc(context))
                .setMnc(DeviceUtils.getMnc(context))
                .setImei(DeviceUtils.getDeviceID(context))
                .setFuid(DeviceUtils.getUniqueUUID(context))
                .setWidth(DeviceUtils.getDeviceWidth())
                .setHeight(DeviceUtils.getDeviceHeight())
                .setPrefs(prefs);
        // Replaces a stale sid before the first request is made.
        refreshSession(prefs);
        return rp;
    }

    Map<String, String> getParams(Context context) {

        if (paramCache == null) {
            paramCache = new HashMap<String, String>();
            putParam(paramCache, "product_id", productId);
            putParam(paramCache, "promotion", promotion);
            putParam(paramCache, "app_ver", appVer);
            putParam(paramCache, "api_ver", apiVer);
            putParam(paramCache, "imei", imei);
            putParam(paramCache, "aid", aid);
            putParam(paramCache, "brand", brand);
            putParam(paramCache, "model", model);
            putParam(paramCache, "platform", platform);
            putParam(paramCache, "language", language);
            putParam(paramCache, "app_lan", appLan);
            // Keys from here down are non-cleanable: an empty value is left out of the map instead
            // of being sent as "".
            putParam(paramCache, "fuid", fuid, false);
            putParam(paramCache, "mcc", mcc, false);
            putParam(paramCache, "mnc", mnc, false);
            putParam(paramCache, "osv", osv, false);
            putParam(paramCache, "mac", mac, false);

            putParam(paramCache, "width", width, false);
            putParam(paramCache, "height", height, false);
        }
        // One timestamp feeds both request_time and tk, so the server sees the same time in both.
        long tstamp = TimeUtils.getUnixTime();
        putParam(paramCache, "request_time", tstamp);
        putParam(paramCache, "network", getNetworkType(context));
        // For list requests the token is signed over an empty data string.
        putParam(paramCache, "tk", buildToken("", tstamp));

        // uid is non-cleanable here: if the stored uid is empty, the key is not put, but a uid
        // left from an earlier call stays in the cached map.
        putParam(paramCache, "uid", getUid(prefs), false);
        return paramCache;
    }

    /**
     * Uses the same static part as getParams, plus report_time equal to request_time, a tk
     * computed over data, and the session entries. Here uid is cleanable, so an empty uid goes out
     * as "". sid and seq are numbers, so they always produce a non-empty string.
     */
    public Map<String, String> getReportParams(Context context, String data) {
        if (reportParamCache == null) {
            reportParamCache = new HashMap<>();
            putParam(reportParamCache, "product_id", productId);
            putParam(reportParamCache, "promotion", promotion);
            putParam(reportParamCache, "app_ver", appVer);
            putParam(reportParamCache, "api_ver", apiVer);
            putParam(reportParamCache, "imei", imei);
            putParam(reportParamCache, "aid", aid);
            putParam(reportParamCache, "brand", brand);
            putParam(reportParamCache, "model", model);
            putParam(reportParamCache, "platform", platform);
            putParam(reportParamCache, "language", language);
            putParam(reportParamCache, "app_lan", appLan);
            putParam(reportParamCache, "fuid", fuid, false);
            putParam(reportParamCache, "mcc", mcc, false);
            putParam(reportParamCache, "mnc", mnc, false);
            putParam(reportParamCache, "osv", osv, false);
            putParam(reportParamCache, "mac", mac, false);

            putParam(reportParamCache, "width", width, false);
            putParam(reportParamCache, "height", height, false);
        }
        long tstamp = TimeUtils.getUnixTime();
        putParam(reportParamCache, "request_time", tstamp);
        putParam(reportParamCache, "report_time", tstamp);
        putParam(reportParamCache, "tk", buildToken(data, tstamp));

        putParam(reportParamCache, "network", getNetworkType(context));
        putParam(reportParamCache, "upack", getUpack(prefs));
        putParam(reportParamCache, "sid", getSid(prefs));
        putParam(reportParamCache, "seq", getSeq(prefs));
        putParam(reportParamCache, "uid", getUid(prefs));
        putParam(reportParamCache, "data", data);
        return reportParamCache;
    }

    private void putParam(Map<String, String> params, String key, Object obj) {
        putParam(params, key, obj, true);
    }

    /**
     * Converts obj with String.valueOf. A null or empty value becomes "" when cleanable is true;
     * otherwise the method returns and any existing entry for the key is kept, not removed.
     * Example: key "mcc" with value "" and cleanable false changes nothing.
     */
    private void putParam(Map<String, String> params, String key, Object obj, boolean cleanable) {
        String value = "";
        if (obj != null && !TextUtils.isEmpty(String.valueOf(obj))) {
            value = String.valueOf(obj);
        } else if (!cleanable) {
            return;
        }
        params.put(key, value);
    }

    /**
     * Joins a fixed prefix, data and timestamp with colons and hashes the result with MD5. For
     * example, data "" and timestamp 100 hash the prefix followed by "::100".
     */
    private static String buildToken(String data, long timestamp) {
        String token = "<API_SECRET>:" + data + ":" + timestamp;
        return CodecUtils.MD5(token);
    }

    /**
     * The session getters read from the shared session preference file; any default for a missing
     * key comes from PreferencesCache.
     */
    private static String getUid(PreferencesCache prefs) {
        return prefs.getString("com.dalrira.news.prefer.ZHIZI_SESSION", "uid");
    }

    private static String getUpack(PreferencesCache prefs) {
        return prefs.getString("com.dalrira.news.prefer.ZHIZI_SESSION", "upack");
    }

    private static long getSid(PreferencesCache prefs) {
        return prefs.getLong("com.dalrira.news.prefer.ZHIZI_SESSION", "sid");
    }

    private static int getSeq(PreferencesCache prefs) {
        return prefs.getInt("com.dalrira.news.prefer.ZHIZI_SESSION", "seq");
    }

    /**
     * Reads seq and writes seq + 1 with apply; after saveUid sets seq to 1, one call here stores
     * 2. Unlike the static helpers, it uses this instance's prefs.
     */
    public void incrementSeq() {
        int seq = prefs.getInt("com.dalrira.news.prefer.ZHIZI_SESSION", "seq");
        prefs.getPreferences("com.dalrira.news.prefer.ZHIZI_SESSION")
                .edit()
                .putInt("seq", ++seq)
                .apply();
    }

    /**
     * Storing a new uid also starts a new session: sid becomes the current Unix time and seq
     * restarts at 1, all in one edit.
     */
    public static void saveUid(PreferencesCache prefs, String uid) {
        prefs.getPreferences("com.dalrira.news.prefer.ZHIZI_SESSION").edit()
                .putString("uid", uid)
                .putLong("sid", TimeUtils.getUnixTime())
                .putInt("seq", 1)
                .apply();
    }

    /**
     * Resets sid to the current time and seq to 1 only when more than 30 s have passed since
     * sidAccessTime. It does not update sidAccessTime itself, so activity must be recorded through
     * touchSessionAccess.
     */
    public  static void refreshSession(PreferencesCache prefs) {
        long last = prefs.getLong("com.dalrira.news.prefer.ZHIZI_SESSION", "sidAccessTime");
        long now = TimeUtils.getUnixTime();
        // Example: last 100 and now 131 gives 31 > 30, so a new session starts; now 130 gives
        // exactly 30, so the old sid and seq stay.
        if (now - last > 30L) {
            prefs.getPreferences("com.dalrira.news.prefer.ZHIZI_SESSION").edit()
                    .putLong("sid", TimeUtils.getUnixTime())
                    .putInt("seq", 1)
                    .apply();
        }
    }

    /**
     * Ends the session by storing the leave time, so refreshSession starts a new sid once more
     * than 30 s have passed.
     */
    public static void clearSession(PreferencesCache prefs) {
        touchSessionAccess(prefs);
    }

    /**
     * Stores the current time as sidAccessTime, which is the reference time refreshSession
     * compares against.
     */
    public static void touchSessionAccess(PreferencesCache prefs) {
        prefs.getPreferences("com.dalrira.news.prefer.ZHIZI_SESSION")
                .edit()
                .putLong("sidAccessTime", TimeUtils.getUnixTime())
                .apply();
    }

    /**
     * Stores the upack value that getReportParams later sends.
     */
    public static void saveUpack(PreferencesCache prefs, String upack) {
        prefs.getPreferences("com.dalrira.news.prefer.ZHIZI_SESSION").edit()
                .putString("upack", upack)
                .apply();
    }

    /**
     * Fixed value used for both language and app_lan.
     */
    private static String getDefaultLanguage() {
        return "zh_CN";
    }

    /**
     * 获取行为上报网络环境，上报字段
     * 标准值
     * 0:未知
     * 1:wifi
     * 2:2g
     * 3:3g
     * 4:4g
     * 5:5g
     * 6:有网
     * 7:无网
     *
     * @return int 网络类型
     */
    private static int getNetworkType(Context mContext) {
        // A null context reports 7, the same as no network. Across all branches this method
        // returns only 1, 2, 3, 4, 6 or 7.
        if (mContext == null) {
            return 7;
        }
        ConnectivityManager mManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mManager.getActiveNetworkInfo();
        // Only a network that is both available and connected is classified; anything else falls
        // through to 7.
        if (mNetworkInfo != null && mNetworkInfo.isAvailable()
                && mNetworkInfo.isConnected()) {

            String typeName = mNetworkInfo.getTypeName();
            // The type name is matched ignoring case. A connected type other than WIFI or MOBILE
            // also ends at the final return 7.
            if (typeName.equalsIgnoreCase("WIFI")) {
                return 1;
            } else if (typeName.equalsIgnoreCase("MOBILE")) {
                String subTypeName = mNetworkInfo.getSubtypeName();
                switch (mNetworkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS: // 联通2g
                    case TelephonyManager.NETWORK_TYPE_CDMA:// 电信2g
                    case TelephonyManager.NETWORK_TYPE_EDGE:// 移动2g
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return 2;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:// 电信3g
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:// 联通3g
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return 3;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return 4;
                    // Subtypes not in the lists above are matched by name against the three 3G
                    // standards; any other connected mobile subtype reports 6.
                    default:
                        // 中国移动 联通 电信 三种3G制式
                        if (subTypeName.equalsIgnoreCase("TD-SCDMA")
                                || subTypeName.equalsIgnoreCase("WCDMA")
                                || subTypeName.equalsIgnoreCase("CDMA2000")) {
                            return 3;
                        } else {
                            return 6;
                        }
                }
            }
        }
        return 7;
    }
}
