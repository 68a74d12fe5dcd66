/*
 * Posts form-encoded parameters to a list of config-centre servers and turns the first HTTP 200
 * answer into a JSONObject. request encodes the map once, then either runs execute on the caller's
 * thread or queues it on a cached thread pool and passes the result to the callback. execute tries
 * the base URLs in order, and opens each connection through open, which applies the shared
 * timeout, the trust store loaded by the constructor and the fixed host name for certificate
 * checks. An exception or a status other than 200 moves on to the next server, and when all of
 * them fail the result is null.
 */
package com.dalrira.news.api;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * HTTP client of the config centre. A request posts its parameters, in the order given, as a form
 * to each base URL in turn until one answers with a JSON object. Without a callback it runs on the
 * calling thread and returns that object (null on failure); with one it returns null and hands the
 * answer to the callback on a worker thread.
 */
public class ApiClient {
    private static final String TAG = "ApiClient";
    /**
     * In milliseconds, and used as both the connect and the read timeout of every connection, so
     * an unreachable server can delay the attempt on the next one by about 15 s.
     */
    private static final int TIMEOUT = 15000;

    /**
     * When non-null, https certificates are checked as if issued for this name, whatever host each
     * base URL names.
     */
    private final String hostName;
    private final String[] baseUrls;
    /**
     * Stays null when no trust store path is given or loading it fails, and connections then keep
     * the platform's default socket factory.
     */
    private SSLSocketFactory sslSocketFactory;
    /**
     * When true, execute logs each URL with its form body and each status with the raw answer.
     */
    private boolean debug;
    /**
     * Created on the first request that has a callback; calls without a callback never create it.
     */
    private ExecutorService executor;

    /**
     * @param keyStorePath a trust store file for https, or empty for the system's
     * @param hostName     the host name that https certificates are checked against, or null for
     *                     the URL's own host
     * @param baseUrls     the servers, tried in order
     */
    public ApiClient(String keyStorePath, String hostName, String[] baseUrls) {
        this.hostName = hostName;
        this.baseUrls = baseUrls;
        // A failure anywhere in loading the store or building the TLS context is only logged, so
        // the client still works with the default trust settings.
        if (!TextUtils.isEmpty(keyStorePath)) {
            try (InputStream in = new FileInputStream(keyStorePath)) {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(in, null);
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);
                SSLContext context = SSLContext.getInstance("TLS");
                // Only trust managers are set: no client key is presented, and the null random
                // source picks the default.
                context.init(null, tmf.getTrustManagers(), null);
                sslSocketFactory = context.getSocketFactory();
            } catch (Exception e) {
                Log.w(TAG, "key store not loaded: " + e);
            }
        }
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * The body is encoded before the branch, so an encoding error is thrown on the caller's thread
     * on both paths; with a callback the method always returns null and the result, null when
     * every server failed, arrives on a pool thread.
     */
    public JSONObject request(String resourceUrl, Map<String, String> params, JsonCallback callback) {
        final String body = encode(params);
        if (callback == null) {
            return execute(resourceUrl, body, null);
        }
        // The lock keeps two concurrent first asynchronous calls from each creating a pool.
        synchronized (this) {
            if (executor == null) {
                executor = Executors.newCachedThreadPool();
            }
        }
        final PendingRequest pending = new PendingRequest(callback, null, resourceUrl);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject result = execute(pending.url, body, pending);
                // The callback runs on the worker thread, not the caller's.
                pending.callback.onResult(result);
            }
        });
        return null;
    }

    private JSONObject execute(String resourceUrl, String body, PendingRequest pending) {
        for (String baseUrl : baseUrls) {
            // Joins with exactly one slash: base ".../api" and resource "config" give
            // ".../api/config", and so does base ".../api/".
            String url = baseUrl.endsWith("/") ? baseUrl + resourceUrl : baseUrl + "/" + resourceUrl;
            HttpURLConnection connection = null;
            try {
                if (debug) {
                    Log.d(TAG, "POST " + url + " " + body);
                }
                connection = open(url);
                if (pending != null) {
                    // Overwritten on each retry, so it refers to the connection of the current
                    // attempt.
                    pending.connection = connection;
                }
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                // The bytes are UTF-8, matching the charset declared in the header.
                out.write(body.getBytes("UTF-8"));
                out.close();
                int code = connection.getResponseCode();
                // HttpURLConnection throws from getInputStream for statuses of 400 and above, so
                // those answers land in the catch and the loop goes on to the next server.
                String text = read(connection.getInputStream());
                if (debug) {
                    Log.d(TAG, code + " " + text);
                }
                // Other statuses that still have a body, such as 204, fall through to the next
                // server; a 200 whose text is not a JSON object throws here and is handled the
                // same way.
                if (code == HttpURLConnection.HTTP_OK) {
                    return new JSONObject(text);
                }
            } catch (Exception e) {
                Log.w(TAG, url + " failed: " + e);
            } finally {
                if (connection != null) {
                    // Runs on success too, after the JSONObject has been built.
                    connection.disconnect();
                }
            }
        }
        // Reached when every server failed, or at once when baseUrls is empty.
        return null;
    }

    private HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // Plain http URLs skip both TLS settings.
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            if (sslSocketFactory != null) {
                https.setSSLSocketFactory(sslSocketFactory);
            }
            if (hostName != null) {
                // The default verifier is captured once and asked about hostName instead of the
                // host the URL names.
                final HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
                https.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String host, SSLSession session) {
                        return verifier.verify(hostName, session);
                    }
                });
            }
        }
        return connection;
    }

    private static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            // Pairs follow the map's iteration order: {a: "x y", b: null} becomes "a=x+y&b=", and
            // an empty map gives an empty body.
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        } catch (Exception e) {
            // Any encoding error, such as a null key, is rethrown unchecked to the caller of
            // request.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies until read returns -1, and the text is decoded only after every byte has
            // arrived, so a multibyte character split across two reads stays intact.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }
    }
}
