/*
 * Parses a JSON configuration string into an ApiClient and a resource URL, collects device
 * details, and sends request fields as a sorted parameter map through that client. The constructor
 * fills the static deviceId and romVersion, which every instance shares and each new instance
 * overwrites. It must run before buildSignedRequest.
 */
package com.dalrira.news.api;

import android.os.Build;
import android.os.SystemProperties;
import android.util.Base64;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {

    private ApiClient httpClient;
    private String resourceUrl;
    private static String deviceId;
    private static String romVersion;

    /**
     * 初始化配置信息
     *
     * @param appconf
     * @throws JSONException
     */
    public AppConfig(String appconf) throws Exception {
        JSONObject conf;

        try {
            conf = new JSONObject(appconf);
        } catch (JSONException ex) {
            Log.i("AppConf", "Parse Conffile To Json Failed");
            throw ex;
        }

        String baseUrl = conf.optString("baseUrl");
        resourceUrl = conf.optString("resourceUrl");
        String keyStorePath = conf.optString("keyStorePath");

        // Without baseUrl, the overseas flag picks both the default host name and the URL list; a
        // hostName entry overrides only the name.
        if (baseUrl.equals("")) {
            String hostName = conf.optString("hostName", isAbroad() ? "api-en.news.example" : "api.news.example");
            httpClient = new ApiClient(keyStorePath, hostName, isAbroad() ? ApiUrls.ABROAD_URLS : ApiUrls.DEFAULT_URLS);
        } else {
            try {
                URL url = new URL(baseUrl);
                String hostName = conf.optString("hostName", url.getHost());
                httpClient = new ApiClient(keyStorePath, hostName, new String[]{baseUrl});
                Log.i("AppConf", url.getHost());
            } catch (MalformedURLException e) {
                // An unparsable baseUrl is still used as the only URL, but with a null host name,
                // and any hostName entry is ignored.
                httpClient = new ApiClient(keyStorePath, null, new String[]{baseUrl});
            }
        }

        romVersion = Build.MODEL + "_" + Build.VERSION.INCREMENTAL;

        deviceId = null;

        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            // Any failure in this block leaves deviceId as unknown, including a serial shorter
            // than four characters at substring(0, 4).
            deviceId = (String) get.invoke(systemProperties, "gsm.serial", "unknown");

            // Without gsm.serial, the id is 12 URL-safe Base64 characters from the first 9 bytes
            // of the SHA-1 of ro.serialno, plus the serial's first four characters, 16 in all; a
            // present gsm.serial is cut to 15 characters.
            if (deviceId.equals("unknown")) {
                deviceId = (String) get.invoke(systemProperties, "ro.serialno", "");

                MessageDigest md = MessageDigest.getInstance("sha1");
                md.update(deviceId.getBytes("utf-8"));

                deviceId = Base64.encodeToString(md.digest(), 0, 9, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + deviceId.substring(0, 4);
            } else if (deviceId.length() > 15) {
                deviceId = deviceId.substring(0, 15);
            }
        } catch (Exception ex) {
            deviceId = "unknown";
        }
    }

    /**
     * 判断是否是海外版本
     *
     * @return
     */
    private static boolean isAbroad() {
        // Overseas only when the property reads exactly 1; a missing or other value means the
        // default build.
        return SystemProperties.getInt("persist.qiku.operators.isabroad", 0) == 1;
    }

    /**
     * 构造请求
     *
     * @param app  请求的应用
     * @param ver  版本号
     * @param api  API
     * @param time 时间
     * @param args 参数
     * @return
     */
    public JSONObject buildSignedRequest(String app, String ver, String api, String time, Map<String, String> args) {
        // Kept sorted by key; args are merged last, so they override any fixed field, including
        // _wd, _v and _rom.
        TreeMap<String, String> parameter = new TreeMap<String, String>();
        parameter.put("app", app);
        parameter.put("version", ver);
        parameter.put("api", api);
        parameter.put("time", time);

        if (!parameter.containsKey("_wd")) {
            parameter.put("_wd", deviceId);
        }

        if (!parameter.containsKey("_v")) {
            parameter.put("_v", "2.0.5");
        }

        parameter.put("_rom", romVersion);

        if (null != args) {
            parameter.putAll(args);
        }
        return httpClient.request(resourceUrl, parameter, null);
    }

    /**
     * 设置是否打开DEBUG
     *
     * @param debug
     */
    public void setDebugMode(boolean debug) {
        httpClient.setDebug(debug);
    }
}
