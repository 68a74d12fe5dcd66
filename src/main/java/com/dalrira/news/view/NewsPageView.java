/*
 * Shows one channel's feed list, with pull-to-refresh at the top and load-more at the bottom, fed
 * by the shared NewsProvider. bind must run first: it builds the views, registers for the
 * provider's change events, fills the adapter from the provider's cached news and, with autoLoad,
 * starts a load-more at once; without it loadIfNeeded starts that load on first selection. Every
 * load goes through loadData, which lets one request run at a time through the loading flag,
 * drives the header or footer indicators through onStartLoading and onLoadingFinish, records the
 * outcome in loadState and, around the first load, falls back to the provider's cache and then to
 * an error view. After release, loads finish at once without a request.
 */
package com.dalrira.news.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalrira.news.NewsRequest;
import com.dalrira.news.R;
import com.dalrira.news.annotation.KeepSource;
import com.dalrira.news.common.OnRequestListener;
import com.dalrira.news.config.NewsConfigManager;
import com.dalrira.news.loader.FeedDataLoader;
import com.dalrira.news.model.EventKey;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.provider.NewsProvider;
import com.dalrira.news.utils.Collections;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.NetworkUtils;
import com.dalrira.news.utils.ResUtils;
import com.dalrira.news.view.adapter.FeedAdapter;
import com.dalrira.news.view.helper.RefreshFooterHelper;
import com.dalrira.news.view.helper.RefreshHeaderHelper;
import com.dalrira.news.view.widget.BaseAdapter2;
import com.dalrira.news.view.widget.NewsErrorView;
import com.dalrira.news.view.widget.NewsRecyclerView;
import com.dalrira.news.view.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class NewsPageView extends FrameLayout implements FeedDataLoader.ChangeListener {
    private NewsRequest newsRequest;
    private NewsProvider newsProvider;
    private EventKey pageData;
    private Context context;
    /**
     * Once set it stays set; canLoad then refuses every load.
     */
    private boolean released = false;

    private SwipeRefreshLayout swipeLayout;
    private RefreshHeaderHelper refreshHeader;
    private RefreshFooterHelper footerHelper;

    private NewsRecyclerView recyclerView;
    private FeedAdapter adapter;
    private LinearLayoutManager layoutManager;

    private NewsErrorView errorView;
    private View loadingView;
    /**
     * Number of requests sent; the cache fallback in onDataLoaded and onLoadFailed runs only while
     * it is at most 1, and retry resets it to 0.
     */
    private int loadCount = 0;
    /**
     * Outcome of the last load shown by the header and footer: the provider's item count after
     * success, -1 or -2 after failure.
     */
    private int loadState;
    /**
     * Callbacks waiting for the load in flight; created in initData, so loadData must not be
     * reached before bind.
     */
    private List<OnRequestListener<List<FeedData>>> pendingCallbacks;
    /**
     * True from onStartLoading until onLoadingFinish; while it is true, loadWithType drops new
     * requests.
     */
    private boolean loading = false;

    private boolean autoLoad;
    private boolean initialLoadDone = false; // 初始化完成后autoLoad=false时只启动一次定量加载

    @Override
    public String toString() {
        return "NewsPageView{" +
                pageData +
                '}';
    }

    public NewsPageView(Context context) {
        super(context);

        log("instant context=%s", context);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.qk_news_sdk_fragment_page_view, this);

        this.context = context;
    }


    /**
     * initViews must come before initData, which fills the adapter it creates; the first load is
     * started last, once the listener is registered.
     */
    public void bind(EventKey data, NewsRequest request, NewsProvider provider, boolean autoLoad) {
        pageData = data;
        newsRequest = request;
        newsProvider = provider;
        this.autoLoad = autoLoad;

        initViews();
        initData();

        if (this.autoLoad) {
            loadWithType(TYPE_LOAD_MORE);
        }
    }

    public void setPageData(EventKey data) {
        pageData = data;
    }

    public void loadIfNeeded() {
        // Only pages without autoLoad load here, and only once; a page that autoloaded in bind
        // ignores this.
        if (!initialLoadDone && !autoLoad) {
            loadWithType(TYPE_LOAD_MORE);
            initialLoadDone = true;
        }
    }

    @KeepSource
    public void release() {
        if (released) {
            return;
        }

        released = true;
        log("release");

        // Stops any running indicator and unregisters from the provider, so later change events no
        // longer reach this page's adapter.
        footerHelper.stopLoading();
        refreshHeader.stopLoading();
        newsProvider.removeListener(this);
    }

    @KeepSource
    public void scrollToTopAndRefresh() {
        // The refresh is dropped if a load is already running, leaving only the scroll.
        scrollToTop(true);
        loadWithType(TYPE_REFRESH);
    }

    @KeepSource
    public void scrollToTopAndRefresh(boolean smooth) {
        scrollToTop(smooth);
        loadWithType(TYPE_REFRESH);
    }

    @KeepSource
    public void scrollToTop() {
        scrollToTop(true);
    }

    @KeepSource
    public void scrollToTop(boolean smooth) {
        // A long smooth scroll is cut short: with pageSize 10 and the first visible row at 57, the
        // list jumps to row 10 and animates from there; at row 8, or with fewer than 10 items, it
        // animates all the way. pageSize falls back to 10 without a config manager.
        if (smooth) {
            NewsConfigManager mgr = newsProvider.getConfigManager();
            int pageSize = 10;
            if (mgr != null) {
                pageSize = mgr.getPageSize();
            }
            if (adapter.getItemCount() < pageSize) {
                recyclerView.smoothScrollToPosition(0);
            } else if (layoutManager.findFirstVisibleItemPosition() <= pageSize){
                recyclerView.smoothScrollToPosition(0);
            }else {
                recyclerView.scrollToPosition(pageSize);
                recyclerView.smoothScrollToPosition(0);
            }
        } else {
            recyclerView.scrollToPosition(0);
        }
    }

    private void initData() {
        pendingCallbacks = new ArrayList<>();
        newsProvider.addListener(this);
        adapter.setFeeds(newsProvider.getCachedNews(pageData));
    }

    @Override
    public void onDataChanged(String category) {
        // A null category means every page, otherwise only the page whose key matches reacts.
        if (category == null || TextUtils.equals(category, pageData.getKey())) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemsAppended(String category, int positionStart, int itemCount) {
        if (category == null || TextUtils.equals(category, pageData.getKey())) {
            adapter.notifyItemRangeInserted(positionStart, itemCount);
        }
    }

    @Override
    public void onItemsRemoved(String category, int positionStart, int itemCount) {
        if (category == null || TextUtils.equals(category, pageData.getKey())) {
            adapter.notifyItemRangeRemoved(positionStart, itemCount);
        }
    }

    @SuppressLint("InflateParams")
    private void initViews() {
        recyclerView = (NewsRecyclerView) findViewById(R.id.recyclerView);
        // The footer factory is set before initFooter so the footer view is built by footerHelper.
        adapter = new FeedAdapter(null, context);
        footerHelper = new RefreshFooterHelper(getContext());
        adapter.setFooterFactory(new BaseAdapter2.FooterFactory() {
            @Override
            public View createFooterView(ViewGroup parent) {
                return footerHelper.createView(parent);
            }
        });
        adapter.initFooter();

        adapter.setOnRefreshListener(new FeedAdapter.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The list is moved to the top and the spinner shown before the refresh starts, so
                // the header is visible while it runs.
                recyclerView.scrollToPosition(0);
                swipeLayout.setRefreshing(true);
                loadWithType(TYPE_REFRESH);
            }
        });
        recyclerView.setAdapter(adapter);

        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(OrientationHelper.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            boolean scrolledDown = false;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 向下滑动停止且接近底部时加载更多
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        layoutManager.findLastVisibleItemPosition() >=
                                layoutManager.getItemCount() - 4 && scrolledDown) {
                    loadWithType(TYPE_LOAD_MORE);
                }
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Holds the direction of the last scroll step only, so a final upward nudge
                // cancels load-more.
                scrolledDown = (dy > 0);
            }
        });
        recyclerView.setOnBottomPullUpListener(new NewsRecyclerView.OnBottomPullUpListener() {
            @Override
            public void onBottomPullUp() {
                loadWithType(TYPE_LOAD_MORE);
            }
        });

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        refreshHeader = new RefreshHeaderHelper(getContext());
        swipeLayout.setHeaderView(refreshHeader.getView());
        swipeLayout.setHeaderBackgroundColor(ResUtils.getColor(context, R.color.qk_news_sdk_swipe_refresh_layout_color));
        swipeLayout.setOnPullDownRefreshListener(new SwipeRefreshLayout.OnPullDownRefreshListener() {

            // Fixed at false, so the logging below never runs.
            boolean verbose = false;

            @Override
            public void onRefresh() {
                if (verbose) {
                    Logger.logDebugWithTag("RefreshListener", "onRefresh");
                }
                loadWithType(TYPE_REFRESH);
            }

            @Override
            public void onPullDistance(int distance) {
                if (verbose) {
                    Logger.logDebugWithTag("RefreshListener", "onProgress %d", distance);
                }

                refreshHeader.setPullRotation(distance);
            }

            @Override
            public void onRefreshPositionReached() {
                if (verbose) {
                    Logger.logDebugWithTag("RefreshListener", "onResult");
                }
                // Shows the result of the load that just ran, taken from loadState.
                refreshHeader.showResult(loadState);
            }

            @Override
            public void onReturnedToStart() {
                if (verbose) {
                    Logger.logDebugWithTag("RefreshListener", "onFinish");
                }

                refreshHeader.showPullToRefresh();
            }
        });

        errorView = (NewsErrorView) findViewById(R.id.newsErrorView);
        errorView.setOnRetryListener(new NewsErrorView.OnRetryListener() {
            @Override
            public void onRetry() {
                log("on retry Click");
                retry();
            }
        });

        loadingView = findViewById(R.id.areaLoading);
    }

    private boolean canLoad() {
        return !released && newsProvider != null;
    }

    private void loadWithType(final int requestType) {
        // Requests from gestures and UI always drive the indicators and carry no callback.
        if (loading) {
            log("mLoading so return");
            return;
        }

        loadData(requestType, true, null);
    }

    public void loadData(final int requestType, final boolean notifyViewChange, OnRequestListener<List<FeedData>> callback) {
        log("loadData ");

        // Without a provider, or after release, the indicators and loading flag are reset and no
        // request is made; a given callback is neither stored nor called.
        if (!canLoad()) {
            onLoadingFinish(requestType, notifyViewChange);
            return;
        }

        // The callback is stored before the in-flight check, so callers during a load share its
        // result. All of them get it once; the list is emptied before they are called, so one
        // that starts another load keeps its own callback for that load.
        if (callback != null) {
            pendingCallbacks.add(callback);
        }

        if (loading) {
            log("mLoading so return");
            return;
        }

        loading = true;
        onStartLoading(requestType, notifyViewChange);

        newsProvider.loadNews(requestType, pageData, new OnRequestListener<List<FeedData>>() {
            @Override
            public void onResponse(List<FeedData> response) {
                log("loadData onResponse");
                // loadState is set before onLoadingFinish so the footer shows this load's result,
                // and loading is cleared before callers hear back, so a callback can start another
                // load.
                loadState = NewsProvider.countNewsItems(response);
                onLoadingFinish(requestType, notifyViewChange);
                onDataLoaded(response);

                List<OnRequestListener<List<FeedData>>> callbacks = new ArrayList<>(pendingCallbacks);
                pendingCallbacks.clear();
                for (OnRequestListener<List<FeedData>> pendingCallback : callbacks) {
                    pendingCallback.onResponse(response);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                log("loadData onFailure");
                // 失败状态以负值记录，供头部/底部展示结果
                if (errorCode > 0) {
                    loadState = -1;
                }

                if (errorCode == 0) {
                    loadState = -1;
                }

                if (errorCode == ERROR_OTHER) {
                    loadState = -2;
                }

                onLoadingFinish(requestType, notifyViewChange);
                onLoadFailed(errorCode, errorMsg);

                List<OnRequestListener<List<FeedData>>> callbacks = new ArrayList<>(pendingCallbacks);
                pendingCallbacks.clear();
                for (OnRequestListener<List<FeedData>> pendingCallback : callbacks) {
                    pendingCallback.onFailure(errorCode, errorMsg);
                }
            }
        });

        // Counted after the request is sent, so a response delivered inside loadNews still sees
        // the old count.
        loadCount++;
    }

    private void onDataLoaded(List<FeedData> newsList) {
        loadingView.setVisibility(GONE);
        // An empty result around the first load tries the cache before giving up; later empty
        // loads keep the list as it is.
        if (Collections.isEmpty(newsList)) {
            if (loadCount <= 1) {
                loadCache();
            }
        }
    }

    private void onLoadFailed(int errorCode, String errorMsg) {
        // Only a failure around the first load falls back to the cache; later failures just show
        // their result in the header or footer.
        if (loadCount <= 1) {
            loadCache();
        }
    }

    private void loadCache() {
        log("loadCache");

        if (!canLoad()) {
            onLoadingFinish(TYPE_REFRESH, false);
            return;
        }

        // Uses the provider's boolean overload; an empty answer or a failure shows the error view,
        // which retry clears.
        newsProvider.loadNews(true, pageData, new OnRequestListener<List<FeedData>>() {
            @Override
            public void onResponse(List<FeedData> response) {
                log("loadCache onResponse ");
                if (Collections.isEmpty(response)) {
                    showErrorState();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                showErrorState();
            }
        });
    }

    /**
     * ERROR_OTHER matches the loadState value -2 set in onFailure.
     */
    private static final int ERROR_OTHER = -2;
    private static final int TYPE_REFRESH = 1;
    private static final int TYPE_LOAD_MORE = 2;

    public void onStartLoading(int requestType, boolean notifyViewChange) {
        log("onStartLoading ");
        // Load-more turns off pull-to-refresh until it ends, so the two indicators never run
        // together.
        if (requestType == TYPE_LOAD_MORE && notifyViewChange) {
            swipeLayout.setEnabled(false);
            adapter.showFooterLoading();
            footerHelper.startLoading();
        }

        if (requestType == TYPE_REFRESH && notifyViewChange) {
            swipeLayout.setRefreshing(true);

            refreshHeader.showRefreshing();
            refreshHeader.startLoading();
        }
    }

    public void onLoadingFinish(int requestType, boolean notifyViewChange) {
        log("onLoadingFinish ");
        loadingView.setVisibility(View.GONE);
        // The loading view is hidden whatever the type or flag; the indicators are touched only
        // when notifyViewChange is true.
        if (requestType == TYPE_LOAD_MORE && notifyViewChange) {
            swipeLayout.setEnabled(true);

            footerHelper.stopLoading();
            footerHelper.showResult(loadState);
        }

        if (requestType == TYPE_REFRESH && notifyViewChange) {
            refreshHeader.stopLoading();
            swipeLayout.setRefreshing(false);
        }
        // Cleared last and on every path, including canLoad failures, so a later load is never
        // blocked.
        loading = false;
    }

    private void showErrorState() {
        // Network state picks the message: no connection shows the bad-network view, otherwise the
        // bad-request one.
        if (!NetworkUtils.isNetworkConnected(context)) {
            errorView.showBadNetwork();
        } else {
            errorView.showBadRequest();
        }
    }

    public void retry() {
        log("onRetry");
        // With loadCount at 0 the cache fallback applies again; if a load is already running the
        // refresh is dropped, and the loading view stays until that load finishes.
        loadCount = 0;
        errorView.hide();
        loadingView.setVisibility(View.VISIBLE);
        loadWithType(TYPE_REFRESH);
    }

    private static void log(String fmt, Object... args) {
        Logger.logDebugWithTag("NewsPageView", fmt, args);
    }
}
