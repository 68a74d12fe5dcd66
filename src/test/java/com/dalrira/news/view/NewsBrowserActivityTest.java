/*
 * Opens NewsBrowserActivity the way callers do, through its start helper. It then exercises the
 * activity by calling the WebViewClient, WebChromeClient and DownloadListener installed on its
 * WeakWebView. One test embeds NewsBrowserFragment in a plain activity instead, and screenshot is
 * shared with the feed test.
 */
package com.dalrira.news.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrira.news.R;
import com.dalrira.news.utils.ApkDownloader;
import com.dalrira.news.view.widget.WeakWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The in-app browser. Robolectric's WebView renders nothing, so the test plays the engine: it
 * calls the clients the browser installed, as a page load would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsBrowserActivityTest {
    private static final String URL = "http://api.news.example/article/1.html";

    /**
     * Goes through the public start helper and builds the activity from the intent it recorded, so
     * the extras start writes are the ones the activity reads. setup runs create, start and
     * resume.
     */
    private ActivityController<NewsBrowserActivity> startBrowser(boolean autoClose) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        NewsBrowserActivity.start(host, "n1", URL, "Opening title", autoClose);
        Intent started = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(NewsBrowserActivity.class, started).setup();
    }

    /**
     * The WeakWebView is taken as the first child of webViewContainer, in both the activity and
     * the fragment layout.
     */
    private static WeakWebView webViewOf(View root) {
        return (WeakWebView) ((ViewGroup) root.findViewById(R.id.webViewContainer)).getChildAt(0);
    }

    @Test
    public void readsAnArticleWithTitleProgressErrorReloadAndBack() throws Exception {
        ActivityController<NewsBrowserActivity> controller = startBrowser(false);
        NewsBrowserActivity activity = controller.get();
        WeakWebView webView = webViewOf(activity.getWindow().getDecorView());
        ShadowWebView web = shadowOf(webView);
        TextView title = activity.findViewById(R.id.txtTitle);
        ProgressBar progress = activity.findViewById(R.id.progressBar);
        // The first load is the URL from the intent, and the title bar shows the passed title
        // until the page reports its own.
        assertEquals(URL, web.getLastLoadedUrl());
        assertEquals("Opening title", title.getText().toString());

        // Mid-load state: the bar shows 40 and the page's title replaces the one passed to start.
        web.getWebViewClient().onPageStarted(webView, URL, null);
        web.getWebChromeClient().onProgressChanged(webView, 40);
        web.getWebChromeClient().onReceivedTitle(webView, "Article from the page");
        assertEquals(40, progress.getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals("Article from the page", title.getText().toString());
        // The screenshot is taken mid-load, with the progress bar still up.
        screenshot(activity, "news-browser.png");
        web.getWebViewClient().onPageFinished(webView, URL);
        assertEquals(View.GONE, progress.getVisibility());

        // A failed main-frame load shows the error view; tapping it reloads the page.
        web.getWebViewClient().onReceivedError(webView, mainFrame(URL), loadError());
        View errorView = activity.findViewById(R.id.newsErrorView);
        assertEquals(View.VISIBLE, errorView.getVisibility());
        // A host-lookup failure, from loadError, is shown with the bad-request text.
        assertEquals(activity.getString(R.string.tips_error_bad_request),
                ((TextView) errorView.findViewById(R.id.txtReason)).getText().toString());
        errorView.performClick();
        assertEquals(1, web.getReloadInvocations());
        // A successful load after the reload hides the error view again.
        web.getWebViewClient().onPageStarted(webView, URL, null);
        web.getWebViewClient().onPageFinished(webView, URL);
        assertEquals(View.GONE, errorView.getVisibility());

        // onNewIntent loads the new article; Back walks the web history before leaving.
        Intent next = new Intent(activity, NewsBrowserActivity.class)
                .putExtra("url", URL + "?p=2").putExtra("title", "Second");
        controller.newIntent(next);
        assertEquals(URL + "?p=2", web.getLastLoadedUrl());
        assertEquals("Second", title.getText().toString());
        // With history, Back goes back one page and the activity stays; without history, Back
        // finishes it.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void autoCloseFinishesOnStopAndBackButtonFinishes() {
        // With autoClose set, stopping the activity finishes it. Without autoClose the activity
        // survives a stop, and the back button finishes it.
        ActivityController<NewsBrowserActivity> controller = startBrowser(true);
        controller.pause().stop();
        assertTrue(controller.get().isFinishing());

        NewsBrowserActivity plain = startBrowser(false).pause().stop().get();
        assertFalse(plain.isFinishing());
        plain.findViewById(R.id.btnBack).performClick();
        assertTrue(plain.isFinishing());
    }

    @Test
    public void aDownloadLinkIsEnqueuedWithTheDownloadManager() {
        NewsBrowserActivity activity = startBrowser(false).get();
        WeakWebView webView = webViewOf(activity.getWindow().getDecorView());
        String apk = "http://feed.news.example/app/game.apk";
        try {
            // Simulates the engine handing over a 1024-byte APK download.
            shadowOf(webView).getDownloadListener().onDownloadStart(apk, "agent", "attachment",
                    "application/vnd.android.package-archive", 1024);
            DownloadManager dm = activity.getSystemService(DownloadManager.class);
            assertEquals(1, shadowOf(dm).getRequestCount());
            Cursor cursor = dm.query(new DownloadManager.Query());
            assertTrue(cursor.moveToFirst());
            // The DownloadManager row for the request keeps the link as its URI.
            assertEquals(apk, cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)));
        } finally {
            // Destroys the ApkDownloader singleton so state kept from this download does not reach
            // later tests.
            ApkDownloader.getInstance().destroy();
        }
    }

    @Test
    public void embedsTheBrowserInAnotherActivity() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(host);
        container.setId(View.generateViewId());
        host.setContentView(container);
        // executePendingTransactions runs the commit at once, so the fragment already has its view
        // and web view below.
        NewsBrowserFragment fragment = NewsBrowserFragment.embed(host, container.getId(),
                NewsBrowserFragment.buildBundle(URL, "Embedded"));
        host.getSupportFragmentManager().executePendingTransactions();
        WebView webView = webViewOf(fragment.getView());
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        // The embedded web view refuses mixed content, and with nothing to go back to, tryGoBack
        // reports it did not go back.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        assertFalse(fragment.tryGoBack());
    }

    /**
     * A bare main-frame GET with no headers, standing for a page load that failed.
     */
    private static WebResourceRequest mainFrame(final String url) {
        return new WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    private static WebResourceError loadError() {
        return new WebResourceError() {
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    /**
     * Draws the whole decor view into an ARGB_8888 bitmap of its laid-out size and saves it as PNG
     * under target, which must already exist. NATIVE graphics mode makes the drawing real, and a
     * zero width or height makes createBitmap throw.
     */
    static void screenshot(android.app.Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
