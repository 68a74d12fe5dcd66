package com.dalrira.news.configcenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.dalrira.news.configcenter.util.ConfigCenterHelper;
import com.dalrira.news.api.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton that runs config sync requests and reports the results to listeners on the handler's
 * thread. Each listener holds at most one pending request.
 */
public class ConfigManager {

    private static ConfigManager sInstance;

    private Context context;
    private final List<PendingRequest> requests = new ArrayList<>();
    private ExecutorService executor = null;
    private final String appConfigJson = "{'resourceUrl':'api/list/'}";
    private AppConfig apiClient = null;
    private Handler mainHandler;

    /**
     * Only the first caller's context is used; later arguments are ignored.
     */
    public static synchronized ConfigManager getInstance(Context appContext) {
        if (sInstance == null) {
            sInstance = new ConfigManager(appContext);
        }

        return sInstance;
    }

    /**
     * Destroys the singleton instance of this class.
     */
    public static synchronized void destroy() {
        // The request list is cleared first, so results that arrive afterwards find no entry and
        // reach no listener.
        if (sInstance != null) {
            try{
                sInstance.clearRequests();
                if(sInstance.executor != null)
                	sInstance.executor.shutdown();
                sInstance = null;
                System.gc();
            }catch( Exception e){
                e.printStackTrace();
            }

        }
    }

    private void clearRequests() {
        synchronized (requests) {
            requests.clear();
        }
    }

    /**
     * The Handler binds to the calling thread's looper, and results are delivered on that thread.
     * If AppConfig construction throws, apiClient is not set.
     */
    private ConfigManager(Context appContext) {
        context = appContext.getApplicationContext();
        mainHandler = new Handler();
        executor = Executors.newCachedThreadPool();
        try{
            apiClient = new AppConfig(appConfigJson);
        }catch(Exception e) {
            Log.d("CP_BugReportClient", "appConfig init error:" + e.toString());
        }

    }

    /**
     * Uses the apiClient created in the constructor, if there is one.
     */
    public void setDebug(boolean debug) {
        if (apiClient != null) {
            apiClient.setDebugMode(debug);
        }
    }

    /**
     * A null request or listener is logged and dropped.
     */
    public void fetchConfig(RequestInfo requestInfo, ConfigListener listener) {
        if (requestInfo == null || listener == null) {
            Log.e("ConfigManager", "Parameters must not be null.");
            return;
        }

        queueRequest(requestInfo, listener);
    }

    /**
     * Registering the same listener again replaces its request instead of adding a second entry. A
     * sync starts on every call either way.
     */
    private void queueRequest(RequestInfo requestInfo,
                              ConfigListener listener) {
        synchronized (requests) {
            PendingRequest pending = findByListener(listener);

            if (pending == null) {
                pending = new PendingRequest();
                pending.request = requestInfo;
                pending.listener = listener;
                requests.add(pending);
            } else {
                pending.request = requestInfo;
            }

            syncConfig(requestInfo);
        }
    }

    /**
     * Matching is by identity, not equals().
     */
    private PendingRequest findByListener(ConfigListener listener) {
        for (PendingRequest r : requests) {
            if (r.listener == listener)
                return r;
        }

        return null;
    }

    /**
     * Identity match. A listener whose request object was replaced before its sync finished
     * receives nothing for the old request.
     */
    private PendingRequest findByInfo(RequestInfo requestInfo) {
        synchronized (requests) {
            for (PendingRequest r : requests) {
                if (r.request == requestInfo)
                    return r;
            }
        }

        return null;
    }

    public void dispatchConfig(RequestInfo requestInfo) {
        if (requestInfo == null) {
            Log.e("ConfigManager", "Parameters must not be null.");
            return;
        }

        dispatchUpdates(requestInfo);
    }

    /**
     * Without force-sync, no network call is made. For every pending request with the same app
     * id and version, config entries it already has are overwritten from the incoming bundle.
     * Force-sync requests go straight to a sync.
     */
    private void dispatchUpdates(RequestInfo toInfo) {
        synchronized (requests) {
            if (!toInfo.isForceSync()) {
                Bundle fromBundle = toInfo.getConfigBundle();

                for (PendingRequest pending : requests) {
                    if (pending.request.getAppId().equals(toInfo.getAppId())
                            && pending.request.getVersion().equals(toInfo.getVersion())) {

                        // Only keys the pending request already has are copied; new keys in the
                        // incoming bundle are ignored.
                        for (String key : pending.request.getConfigBundle().keySet()) {
                            if (fromBundle.containsKey(key))
                                pending.request.putConfig(key, toInfo.getConfigBundle()
                                        .getBundle(key));
                        }
                    }
                }
                return;
            }
        }
        syncConfig(toInfo);
    }

    private static class PendingRequest {
        private RequestInfo request;
        private ConfigListener listener;
    }

    /**
     * Each call gets its own single-thread executor to run the fetch, plus a pooled thread that
     * waits up to 30 seconds for it. The callable always returns true, so listeners are notified
     * even when every key failed, with whatever the bundle holds.
     */
    private void syncConfig(final RequestInfo request) {
        final Bundle resultBundle = new Bundle();
        final ExecutorService singleExecutor = Executors
                .newSingleThreadExecutor();

        final FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    if (apiClient != null) {
                        Bundle appConfBundle = request.getConfigBundle();

                        for (String key : appConfBundle.keySet()) {
                            Map<String, String> params = new HashMap<>();

                            // The mcc entry is added only when getMcc returns a value. It is read
                            // again for each key.
                            String mcc = ConfigCenterHelper.getMcc(context);
                            if (mcc != null)
                                params.put("_mcc", mcc);

                            Bundle configBundle = appConfBundle.getBundle(key);
                            if (configBundle != null) {
                                for (String configKey : configBundle
                                        .keySet()) {
                                    params.put(configKey,
                                            configBundle
                                                    .getString(configKey));
                                }
                            }
                            SharedPreferences prefs = context
                                    .getSharedPreferences("ConfigCenter",
                                            Context.MODE_PRIVATE);
                            // Force-sync always sends "0". Otherwise it sends the time stored from
                            // the last successful response for this key.
                            String syncTime = "0";
                            if (!request.isForceSync()) {
                                syncTime = ""
                                        + prefs.getLong(
                                        key + ".LastSyncTime", 0);
                            }

                            JSONObject resultJSON =
                                    apiClient.buildSignedRequest(request.getAppId(), request.getVersion(),
                                            key, syncTime, params);

                            if (resultJSON != null) {
                                try {
                                    // The result and error fields are shared across keys, so they
                                    // end up reflecting the last key processed.
                                    resultBundle.putBoolean("result",
                                            resultJSON.optBoolean("result"));
                                    resultBundle.putInt("error",
                                            resultJSON.optInt("error"));

                                    if (!resultJSON.getBoolean("result")) {
                                        Log.e("ConfigManager",
                                                resultJSON.toString());
                                    } else {
                                        JSONObject object = resultJSON
                                                .getJSONObject("list");
                                        JSONArray attr = object
                                                .getJSONArray("attribute");
                                        JSONArray data = object
                                                .getJSONArray("data");
                                        long lastTime = object
                                                .getLong("time");

                                        // The server time is saved before the rows are parsed, so
                                        // a parse failure below still advances this key's sync
                                        // point.
                                        prefs.edit()
                                                .putLong(key + ".LastSyncTime",
                                                        lastTime).apply();

                                        // rows of values are turned into objects keyed by the attribute names
                                        JSONArray dataArray = new JSONArray();

                                        // Example: attribute ["id","name"] and row [3,"x"] give
                                        // {"id":3,"name":"x"}. Rows that are not arrays are
                                        // skipped, and missing values are left out by putOpt.
                                        for (int j = 0; j < data.length(); j++) {
                                            JSONArray pubData = data
                                                    .optJSONArray(j);
                                            if (pubData != null) {
                                                JSONObject objItem = new JSONObject();
                                                for (int k = 0; k < attr
                                                        .length(); k++) {
                                                    objItem.putOpt(attr
                                                                    .optString(k),
                                                            pubData.opt(k));
                                                }
                                                dataArray.put(objItem);
                                            }
                                        }

                                        Bundle dataBundle = new Bundle();
                                        ConfigCenterHelper.putJsonArray(dataBundle, "data",
                                                dataArray);
                                        resultBundle.putBundle(key, dataBundle);

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch(Exception e) {
                    Log.d("ConfigManager", "getAppConfSync:" + e.toString());
                }

                return true;
            }
        });

        singleExecutor.execute(task);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // On timeout or failure the fetch is cancelled and no listener is called.
                    Boolean val = task.get(30, TimeUnit.SECONDS);
                    if (val != null && val) {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // The lookup runs at delivery time, so the listener reached is
                                // whichever one still holds this request object then.
                                PendingRequest pending = findByInfo(request);

                                if (pending != null) {
                                    if (pending.listener != null) {
                                        pending.listener
                                                .onConfigChanged(resultBundle);
                                    }
                                }
                            }

                        });
                    }
                } catch (InterruptedException e) {
                    // Interruption also cancels the fetch. The finally block still shuts down the
                    // per-call executor.
                    task.cancel(true);
                    return;
                } catch (ExecutionException | TimeoutException e) {
                    task.cancel(true);
                    e.printStackTrace();
                } finally {
                    // Lets the single-thread executor's thread end once the task is done.
                    singleExecutor.shutdown();
                }
            }
        });
    }

}
