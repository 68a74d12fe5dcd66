/*
 * Hosts a NewsBrowserFragment under a title bar, showing a news page given by intent extras. The
 * static start methods pack url, title, id and flags into extras; onCreate reads them, embeds the
 * fragment with a bundle of url and title, and registers itself as the fragment's TitleListener so
 * page titles replace the bar text. onNewIntent reloads the same fragment with the new extras,
 * back presses first walk the page history, and with auto_close set the activity finishes once it
 * is stopped.
 */
package com.dalrira.news.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalrira.news.R;
import com.dalrira.news.annotation.KeepSource;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.compat.ActivityStarter;

/**
 * @description: 新闻页面
 */

public class NewsBrowserActivity extends FragmentActivity implements NewsBrowserFragment.TitleListener {

    private String newsId;

    private NewsBrowserFragment browserFragment;


    private String url;
    private String title;
    private TextView titleView;
    /**
     * When true, onStop finishes the activity, so leaving it closes it instead of keeping it in
     * the back stack.
     */
    private boolean autoClose = false;
    /**
     * Read only in onCreate from the "swipe_back" extra; onNewIntent leaves it unchanged.
     */
    private boolean swipeBack = false;

    /**
     * The "auto_close" and "id" keys written here are the same ones onCreate and onNewIntent read
     * back.
     */
    @KeepSource
    public static void start(Context context, String id, String url, String title, boolean autoClose) {
        Bundle bundle = new Bundle();
        bundle.putString(NewsBrowserFragment.BUNDLE_KEY_URL, url);
        bundle.putString(NewsBrowserFragment.BUNDLE_KEY_TITLE, title);
        bundle.putBoolean("auto_close", autoClose);
        bundle.putString("id", id);
        Intent intent = new Intent(context, NewsBrowserActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @KeepSource
    public static void start(Context context, String url, String title) {
        start(context, null, url, title, false);
    }

    /**
     * Unlike the other overloads, an int under "flags" in extras is added as intent flags, and
     * options go through ActivityStarter, so they are dropped below Jelly Bean. extras must not be
     * null.
     */
    @KeepSource
    public static void start(Context context, Bundle extras, Bundle options) {
        int flags = extras.getInt("flags", 0);
        Intent intent = new Intent(context, NewsBrowserActivity.class);
        intent.putExtras(extras);
        if (flags != 0) {
            intent.addFlags(flags);
        }
        ActivityStarter.start(context, intent, options);
    }

    @SuppressLint("ApplySharedPref")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupStatusBar();

        setContentView(R.layout.qk_news_sdk_activity_news_browser);

        // setupStatusBar only makes the status bar translucent from KitKat on, so below that the
        // status-bar stub view is hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.stubStatusBar).setVisibility(View.GONE);
        }

        newsId = this.getIntent().getStringExtra("id");
        url = this.getIntent().getStringExtra(NewsBrowserFragment.BUNDLE_KEY_URL);
        title = this.getIntent().getStringExtra(NewsBrowserFragment.BUNDLE_KEY_TITLE);
        autoClose = getIntent().getBooleanExtra("auto_close", false);
        swipeBack = getIntent().getBooleanExtra("swipe_back", false);
        // Only url and title are forwarded to the fragment; the other extras stay with the
        // activity.
        Bundle bundle = NewsBrowserFragment.buildBundle(url, title);
        browserFragment = NewsBrowserFragment.embed(this, R.id.newsContainer, bundle);
        browserFragment.setListener(this);

        titleView = (TextView) this.findViewById(R.id.txtTitle);
        // An empty or missing title leaves the layout's default text.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        this.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The existing fragment is reused: only url, title, id and autoClose are refreshed, and
     * loadUrl replaces the shown page.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        log("onNewIntent");
        newsId = intent.getStringExtra("id");
        url = intent.getStringExtra(NewsBrowserFragment.BUNDLE_KEY_URL);
        title = intent.getStringExtra(NewsBrowserFragment.BUNDLE_KEY_TITLE);
        autoClose = intent.getBooleanExtra("auto_close", false);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        browserFragment.loadUrl(url);
    }

    /**
     * From Lollipop the app draws a transparent status bar over a full-screen layout; on KitKat
     * only the translucent flag is used. From Marshmallow the second setSystemUiVisibility
     * replaces the earlier flags, dropping LAYOUT_STABLE and asking for dark status-bar icons.
     * Failures setting format or hardware acceleration are ignored.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        try {
            getWindow().setFormat(PixelFormat.TRANSPARENT);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onBackPressed() {
        // tryGoBack steps back in page history when it can; only with no history does the activity
        // handle back itself.
        if (!browserFragment.tryGoBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        log("onStop");
        super.onStop();
        if (autoClose) {
            finish();
        }
    }


    @Override
    protected void onDestroy() {
        log("onDestroy");
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }

    private static void log(String format, Object... args) {
        Logger.logDebugWithTag("NewsBrowserActivity", format, args);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (browserFragment.canGoBack()) {
            if (swipeBack) {
            }
        } else {
            if (swipeBack) {
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Empty titles from the page are ignored, so the bar keeps its last text.
     */
    @Override
    public void onTitleChanged(String title) {
        log("onTitleChange %s", title);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }
}
