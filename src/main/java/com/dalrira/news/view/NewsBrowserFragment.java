/*
 * Shows a web page in a WebView built in code, with a progress bar and an error view with retry.
 * embed attaches a new instance with url and title arguments; once its view exists the fragment
 * reads the url and loads it. The WebView reports page start, progress, title, errors and
 * completion to a WebViewCallback, which forwards each event to the fragment through a weak
 * reference, switching between content, progress and error states. Titles go on to an optional
 * TitleListener, and onDestroy tears the WebView down and clears a static callback by reflection.
 */
package com.dalrira.news.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.dalrira.news.R;
import com.dalrira.news.annotation.KeepSource;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.NetworkUtils;
import com.dalrira.news.view.widget.NewsErrorView;
import com.dalrira.news.view.widget.WeakWebView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class NewsBrowserFragment extends Fragment {

    @KeepSource
    public static final String BUNDLE_KEY_URL = "url";
    @KeepSource
    public static final String BUNDLE_KEY_TITLE = "title";

    /**
     * Created once in configureWebView and reattached on every load and reload, since onDestroy
     * clears the WebView's listener.
     */
    private WebViewCallback callback;

    /**
     * Null until onCreateView runs bindViews, so canGoBack, loadUrl and the lifecycle calls below
     * need the view to exist.
     */
    private WeakWebView webView;
    private ProgressBar progressBar;
    private NewsErrorView errorView;

    /**
     * Last requested url, set from arguments and by each loadUrl; reload uses the WebView's own
     * current page instead.
     */
    private String url;

    private TitleListener listener;

    @KeepSource
    public static Bundle buildBundle(String url, String title) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_URL, url);
        bundle.putString(BUNDLE_KEY_TITLE, title);
        return bundle;
    }

    /**
     * The transaction is committed asynchronously, so the returned fragment has no view yet; a
     * caller can set its listener but must not load urls until onViewCreated has run.
     */
    @KeepSource
    public static NewsBrowserFragment embed(FragmentActivity activity, int containerId, Bundle bundle) {
        NewsBrowserFragment browserFragment = new NewsBrowserFragment();
        browserFragment.setArguments(bundle);
        log("embed bundle =%s", bundle);
        activity.getSupportFragmentManager().beginTransaction().add(containerId, browserFragment).commit();
        return browserFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.qk_news_sdk_fragment_news_browser, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments are read before loading because loadInitialUrl uses the url field set here; a
        // null url loads nothing.
        readArguments();
        loadInitialUrl();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    /**
     * The WebView is detached from its parent before destroy and its listener is cleared; any
     * failure in this teardown is swallowed so clearConfigCallback still runs.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.removeAllViews();
            webView.setTag(null);
            webView.setWebViewListener(null);
            webView.destroy();
        } catch (Throwable ignore) {
            //ignore
        }

        clearConfigCallback();
        log("webView destroyed");
    }

    /**
     * Clears the static config callback held by the WebView internals via reflection.
     */
    public void clearConfigCallback() {
        // Below Jelly Bean the field is reached by walking declared field types from WebView
        // through mWebViewCore and mBrowserFrame; later versions look up BrowserFrame by name. Any
        // reflection failure, such as an absent class or field, is ignored and changes nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Field field = WebView.class.getDeclaredField("mWebViewCore");
                field = field.getType().getDeclaredField("mBrowserFrame");
                field = field.getType().getDeclaredField("sConfigCallback");
                field.setAccessible(true);
                field.set(null, null);
            } catch (Exception e) {
            }

        } else {
            try {
                Class browserFrameClass = Class.forName("android.webkit.BrowserFrame");
                Field field = browserFrameClass.getDeclaredField("sConfigCallback");
                if (field != null) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            } catch (Exception e) {
            }

        }
    }


    private void bindViews(View view) {
        ViewGroup webViewContainer = view.findViewById(R.id.webViewContainer);
        // Built with the activity rather than inflated, then sized to fill its container.
        webView = new WeakWebView(getActivity());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webViewContainer.addView(webView);
        progressBar = view.findViewById(R.id.progressBar);
        errorView = view.findViewById(R.id.newsErrorView);
        errorView.setOnRetryListener(new NewsErrorView.OnRetryListener() {
            @Override
            public void onRetry() {
                log("on retry Click");
                retry();
            }
        });
        configureWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        // The callback holds the fragment weakly; events after the fragment is collected are
        // dropped.
        callback = new WebViewCallback(getContext(), this);
        webView.requestFocusFromTouch();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        //允许加载文件 默认为true
        settings.setAllowFileAccess(false);
        settings.setAppCacheEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        CookieManager.getInstance().setAcceptCookie(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            CookieManager.setAcceptFileSchemeCookies(true);
        }
    }

    private void readArguments() {
        url = getArguments().getString(BUNDLE_KEY_URL);
    }

    private void loadInitialUrl() {
        if (url != null) {
            loadUrl(url);
        }
    }

    @KeepSource
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    @KeepSource
    public void goBack() {
        webView.goBack();
    }

    /**
     * Returns true only when the WebView had history and went back, letting the activity fall
     * through to default back handling otherwise.
     */
    @KeepSource
    public boolean tryGoBack() {
        log("tryGoBack");
        boolean goBack = false;
        if (canGoBack()) {
            log("goBack ");
            webView.goBack();
            goBack = true;
        }
        return goBack;
    }

    @KeepSource
    public void loadUrl(String url) {
        log("on loadUrl url=%s", url);
        this.url = url;

        // false clears only the in-memory cache, keeping disk files.
        webView.clearCache(false);
        webView.setWebViewListener(callback);
        webView.loadUrl(url);
    }

    /**
     * Reloads the WebView's current page, which may differ from url after in-page navigation.
     */
    @KeepSource
    private void reloadUrl() {
        log("on reloadUrl url=%s", url);
        webView.setWebViewListener(callback);
        webView.reload();
    }

    private static void log(String format, Object... args) {
        Logger.logDebugWithTag("NewsBrowserFragment", format, args);
    }

    ///////////////////////////////////
    ///View Command
    ///////////////////////////////////
    public void showContent() {
        // Progress bar and page are both shown at page start; the bar stays until a successful
        // finish hides it.
        progressBar.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * A failed load changes nothing here; error display comes through showError instead.
     */
    public void onLoadingFinished(boolean success) {
        log("onLoadingFinish success=%s", success);
        if (success) {
            progressBar.setVisibility(View.GONE);
            errorView.hide();
            webView.setVisibility(View.VISIBLE);
        }
    }

    public NewsBrowserFragment setListener(TitleListener listener) {
        this.listener = listener;
        return this;
    }

    public void dispatchTitle(String title) {
        if (listener != null) {
            listener.onTitleChanged(title);
        }
    }

    /**
     * ERROR_LOAD shows a bad-network view when offline and a bad-request view otherwise;
     * ERROR_REQUEST and ERROR_RESPONSE always show bad request. Any other code only hides the
     * progress bar and page.
     */
    public void showError(int errorCode) {
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.INVISIBLE);
        if (errorCode == WebViewCallback.ERROR_LOAD) {
            if (NetworkUtils.isNetworkConnected(getContext())) {
                errorView.showBadRequest();
            } else {
                errorView.showBadNetwork();
            }
        }
        if (errorCode == WebViewCallback.ERROR_REQUEST
                || errorCode == WebViewCallback.ERROR_RESPONSE) {
            errorView.showBadRequest();
        }
    }

    public void retry() {
        log("onRetry");
        reloadUrl();
    }

    /**
     * Each override fetches the fragment first and does nothing if it has been collected.
     */
    private class WebViewCallback extends WeakWebView.WebViewListener {
        WeakReference<NewsBrowserFragment> fragmentRef;

        WebViewCallback(Context context, NewsBrowserFragment fragment) {
            super(context);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onPageStarted() {
            NewsBrowserFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showContent();
            }
        }

        @Override
        public void onProgress(int newProgress) {
            NewsBrowserFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.progressBar.setProgress(newProgress);
            }
        }

        @Override
        public void onError(int errorCode, String desc) {
            log("onError code=%d,url=%s", errorCode, desc);
            NewsBrowserFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showError(errorCode);
            }
        }

        @Override
        public void onTitleReceived(String title) {
            NewsBrowserFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.dispatchTitle(title);
            }
        }

        @Override
        public void onLoadingFinished(boolean success) {
            NewsBrowserFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.onLoadingFinished(success);
            }
        }
    }

    /**
     * Implemented by NewsBrowserActivity to show page titles in its bar.
     */
    public interface TitleListener {
        void onTitleChanged(String title);
    }
}
