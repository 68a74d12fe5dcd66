/*
 * Caches the request key for the second feed in SharedPreferences and fetches a new one from
 * ToutiaoConfig.keyUrl when needed. fetchKey answers from the cache while the key is still usable.
 * Otherwise it reads the code field from the JSON reply, decodes it with PayloadDecoder and
 * ToutiaoConfig.partner, stores the result with expire 0 and returns it. markExpired is how
 * callers force the next fetchKey to go back to the network.
 */
package com.dalrira.news.feed.toutiao2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dalrira.news.common.OnRequestListener;
import com.dalrira.news.feed.toutiao2.crypto.PayloadDecoder;
import com.dalrira.news.utils.TimeUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ToutiaoKeyManager {

    private ToutiaoPoolApi keyApi;
    private SharedPreferences prefs;
    private PayloadDecoder cipher = new PayloadDecoder();
    private int retryCount = 0;

    public static ToutiaoKeyManager create(Context context, ToutiaoPoolApi keyApi) {
        return new ToutiaoKeyManager(keyApi, context);
    }

    public ToutiaoKeyManager(ToutiaoPoolApi keyApi, Context context) {
        this.keyApi = keyApi;
        prefs = context.getSharedPreferences("com.dalrira.news.prefer.TOUTIAO_KEY", Context.MODE_PRIVATE);
    }

    public void markExpired() {
        // Writing the current time makes fetchKey's ten-minute check fail, so the next call
        // fetches a fresh key.
        prefs.edit().putLong("expire", System.currentTimeMillis()).apply();
    }

    public void fetchKey(final OnRequestListener<String> listener) {
        String key = prefs.getString("key", null);
        long expire = prefs.getLong("expire", 0);

        // 距离过期不足10分钟时重新获取
        if (!TextUtils.isEmpty(key) && (expire == 0 || TimeUtils.now() + 10 * 60 * 1000L < expire)) {
            listener.onResponse(key);

            return;
        }

        keyApi.fetchUrl(ToutiaoConfig.keyUrl).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                retryCount = 0;

                String code = null;
                if (response.isSuccessful()) {
                    try {
                        // A body that isn't valid JSON leaves code null, and the HTTP status is
                        // then reported as the failure.
                        code = new JSONObject(response.body()).optString("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (!TextUtils.isEmpty(code)) {
                    String key = cipher.decode(code, ToutiaoConfig.partner);

                    // expire 0 keeps this key valid until markExpired is called.
                    prefs.edit().putString("key", key).putLong("expire", 0).apply();

                    listener.onResponse(key);
                } else {
                    listener.onFailure(response.code(), "response failed");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Transport failures call fetchKey again before finally reporting code 0. Any
                // successful response resets the counter.
                if (retryCount < 3) {
                    fetchKey(listener);
                    retryCount++;
                } else {
                    retryCount = 0;
                    listener.onFailure(0, t.getMessage());
                }
            }
        });
    }
}
