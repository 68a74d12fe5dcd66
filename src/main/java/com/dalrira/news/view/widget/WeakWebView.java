/*
 * WebView that installs its own WebViewClient, WebChromeClient and DownloadListener in the
 * constructor, so a listener set at any later time gets page start, progress, title, errors and a
 * finish flag. The listener sits behind a WeakReference and each callback checks it for null, so
 * events are dropped once it is collected. errorSeen is shared by the client callbacks: it is
 * cleared on each page start and set by reportError, so onLoadingFinished reports success only
 * when no error was reported since that start. Links that aren't http or https go to an external
 * activity, and downloads go to ApkDownloader.
 */
package com.dalrira.news.view.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalrira.news.utils.ApkDownloader;

import java.lang.ref.WeakReference;

/**
 * WebView that reports page start, progress, title, errors and the end of loading to a
 * WebViewListener, held weakly so the view never keeps its owner alive. Downloads go to
 * ApkDownloader.
 */
public class WeakWebView extends WebView {
    /**
     * Starts as an empty reference, so listener() can call get without a null check and yields
     * null until a listener is set.
     */
    private WeakReference<WebViewListener> listenerRef = new WeakReference<>(null);
    /**
     * Whether the current page load has reported an error; written by onPageStarted and
     * reportError, read by onPageFinished.
     */
    private boolean errorSeen = false;

    public WeakWebView(Context context) {
        super(context);
        setWebViewClient(new Client());
        setWebChromeClient(new ChromeClient());
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The downloader is initialised once, with the application context.
                boolean first = !ApkDownloader.hasInstance();
                ApkDownloader downloader = ApkDownloader.getInstance();
                if (first) {
                    downloader.init(getContext().getApplicationContext());
                }
                downloader.startNewTask(url, null);
            }
        });
    }

    public void setWebViewListener(WebViewListener listener) {
        // Replaces any earlier listener; because only a weak reference is kept, the caller must
        // hold the listener strongly or the callbacks stop without notice.
        listenerRef = new WeakReference<>(listener);
    }

    private WebViewListener listener() {
        return listenerRef.get();
    }

    /**
     * All callbacks have empty defaults, so owners override only the ones they need; context is
     * also used to launch non-web links.
     */
    public static abstract class WebViewListener {
        /**
         * ERROR_LOAD covers load failures, ERROR_REQUEST covers HTTP statuses below 500, and
         * ERROR_RESPONSE covers 500 and above.
         */
        public static final int ERROR_LOAD = 1;
        public static final int ERROR_REQUEST = 2;
        public static final int ERROR_RESPONSE = 3;

        protected final Context context;

        public WebViewListener(Context context) {
            this.context = context;
        }

        public void onPageStarted() {
        }

        public void onProgress(int progress) {
        }

        public void onError(int code, String desc) {
        }

        public void onTitleReceived(String title) {
        }

        public void onLoadingFinished(boolean success) {
        }
    }

    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String scheme = uri.getScheme();
            // Returning false lets the WebView load http and https itself; the comparison ignores
            // case, and a URI with a null scheme falls to the intent branch.
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                return false;
            }
            // Other schemes (market:, tel:, app links) go to the app that handles them.
            WebViewListener l = listener();
            // Prefers the listener's context and falls back to the view's own when the listener is
            // gone or has no context.
            Context ctx = l != null && l.context != null ? l.context : getContext();
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when ctx is not an Activity,
                // such as the application context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            } catch (Exception ignored) {
            }
            // True is returned even when no app took the URI, so the WebView never tries to load
            // that scheme itself.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Reset before notifying, so a new load does not carry an error over from the previous
            // page.
            errorSeen = false;
            WebViewListener l = listener();
            if (l != null) {
                l.onPageStarted();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            WebViewListener l = listener();
            if (l != null) {
                // Success means no error was reported since the last page start; for example, a
                // main-frame 404 reported before finish gives onError and then
                // onLoadingFinished(false).
                l.onLoadingFinished(!errorSeen);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors for subresources such as images or scripts are ignored, so they neither reach
            // the listener nor mark the load as failed.
            if (request.isForMainFrame()) {
                reportError(WebViewListener.ERROR_LOAD, String.valueOf(error.getDescription()));
            }
        }

        /** Before API 23 only this form is called, and only for the main frame. */
        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            reportError(WebViewListener.ERROR_LOAD, description);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (request.isForMainFrame()) {
                int status = response.getStatusCode();
                // Example: status 404 gives ERROR_REQUEST with the description "404" followed by
                // the URL, while 503 gives ERROR_RESPONSE.
                reportError(status >= 500 ? WebViewListener.ERROR_RESPONSE : WebViewListener.ERROR_REQUEST,
                        status + " " + request.getUrl());
            }
        }

        private void reportError(int code, String desc) {
            // Set before the listener check, so the failure still shows in onLoadingFinished even
            // if no listener was present when the error came.
            errorSeen = true;
            WebViewListener l = listener();
            if (l != null) {
                l.onError(code, desc);
            }
        }
    }

    /**
     * Forwards load progress, from 0 to 100, and the page title to the listener while it is still
     * alive.
     */
    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            WebViewListener l = listener();
            if (l != null) {
                l.onProgress(newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            WebViewListener l = listener();
            if (l != null) {
                l.onTitleReceived(title);
            }
        }
    }
}
