/*
 * Shows a tabbed news feed: a loading area until the provider's configuration arrives, then a tab
 * strip and a ViewPager holding one NewsPageView per channel key. loadNews creates the
 * NewsProvider with this view as its listener, and the provider answers through onConfigChanged,
 * whose first call builds the pages and sets initialized, and through onTabChanged, which swaps
 * the channel list. The public scroll, refresh and loadData calls go to the page view at the
 * pager's current position, and are ignored or fail their callback until initialized is set.
 * Selecting a page sends its channel's scenario to the provider as the keyword and starts that
 * page's deferred first load. release, run on detach by default, detaches from the activity
 * lifecycle helper and destroys the provider.
 */
package com.dalrira.news.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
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
import com.dalrira.news.utils.ActivityLifeCycleHelper;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.Preconditions;
import com.dalrira.news.view.widget.NoScrollViewPager;
import com.dalrira.news.view.widget.smarttab.SmartTabLayout;

import java.util.ArrayList;
import java.util.List;

public class NewsListView extends FrameLayout implements NewsConfigManager.OnConfigListener, FeedDataLoader.TabListener {
    private Context context;
    /**
     * Set by release and cleared by loadNews; while it is set, the scroll calls and clearMemCache
     * do nothing.
     */
    private boolean released = false;
    /**
     * Set on the first onConfigChanged, after setupPages, and never cleared; the calls that touch
     * pagerAdapter or pageListener check it first.
     */
    private boolean initialized = false;
    /**
     * The caller's wish only: the strip is actually shown when this is true and there are at least
     * two channels.
     */
    private boolean tabVisible = true;
    private boolean releaseOnDetach = true;
    /**
     * Never reset, so only the first loadNews call takes effect, even after release.
     */
    private boolean loadRequested = false;
    /**
     * Handed to each NewsPageView when it is created: true makes the page load inside bind, false
     * defers its first load until the page is selected.
     */
    private boolean autoLoad = true;

    private NewsRequest newsRequest;
    private NewsProvider newsProvider;

    private View contentArea;
    private View loadingArea;
    private NoScrollViewPager viewPager;
    private SmartTabLayout tabLayout;

    private PageAdapter pagerAdapter;
    private ViewPager.OnPageChangeListener pageListener;

    public NewsListView(Context context) {
        this(context, null);
    }

    public NewsListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout into this view and starts with the loading area shown and the content
     * hidden, which stays so until onConfigChanged.
     */
    public NewsListView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        log("instant context=%s", context);
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.qk_news_sdk_fragment_news_view, this);

        initViews();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        log("onDetachedFromWindow");

        // With releaseOnDetach false the view can be detached and attached again without losing
        // its provider, and the owner must call release itself.
        if (releaseOnDetach) {
            release();
        }
    }

    private void initViews() {
        contentArea = findViewById(R.id.areaContent);
        loadingArea = findViewById(R.id.areaLoading);
        viewPager = (NoScrollViewPager)findViewById(R.id.viewPager);
        tabLayout = (SmartTabLayout)findViewById(R.id.tabLayout);

        contentArea.setVisibility(GONE);
        loadingArea.setVisibility(VISIBLE);
    }

    @KeepSource
    public void loadNews(NewsRequest request) {
        log("loadNews");
        // The first call takes autoLoad from the request, clears released and creates the
        // provider; page building waits for the provider's config callback.
        if(!loadRequested) {
            autoLoad = request.isAutoLoad();
            loadRequested = true;
            Preconditions.assertNotNull(request);
            released = false;
            newsRequest = request;
            createProvider();
        }


    }

    @KeepSource
    public void scrollToTop() {
        log("scrollToTop");

        // Before the first config change there is no adapter and no page to scroll.
        if (initialized == false) {
            return;
        }

        if (released == false) {
            NewsPageView view = getCurrentPageView();
            if (view != null) {
                view.scrollToTop();
            }
        }
    }


    @KeepSource
    public void scrollToTopAndRefresh() {
        log("scrollToTopAndRefresh");

        if (initialized == false) {
            return;
        }

        if (released == false) {
            NewsPageView view = getCurrentPageView();
            if (view != null) {
                view.scrollToTopAndRefresh();
            }
        }
    }

    @KeepSource
    public void loadData(final int loadType, final boolean showLoading, final OnRequestListener<List<FeedData>> callback) {
        log("loadData");

        // Before initialization the callback fails with code 0; after it, if the current page has
        // not been instantiated yet, this returns without calling the callback at all.
        if (initialized == false) {
            if (callback != null) {
                callback.onFailure(0, "not inited");
            }
            return;
        }

        NewsPageView view = getCurrentPageView();
        if (view != null) {
            // showLoading becomes the page's notifyViewChange, which decides whether the header or
            // footer indicators are driven for this load.
            view.loadData(loadType, showLoading, callback);
        }
    }

    @KeepSource
    public void setTabVisibility(boolean visible) {
        tabVisible = visible;
        // Hiding takes effect at once; showing needs built pages and more than one of them, e.g.
        // with a single channel the strip stays hidden even when visible is true.
        if (!tabVisible) {
            tabLayout.setVisibility(GONE);
            tabVisible = false;
        } else {
            if (initialized) {
                if (pagerAdapter.getCount() > 1) {
                    tabLayout.setVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * 设置是否允许滑动tab页面
     */
    @KeepSource
    public void setAllowTabScroll(boolean allow) {
        if (allow) {
            viewPager.setAllowScroll(true);
        } else {
            viewPager.setAllowScroll(false);
        }
    }

    @KeepSource
    public void clearMemCache() {
        // Before loadNews there is no provider, and after release it has been destroyed, so its
        // cache is left alone.
        if (!released && newsProvider != null) {
            newsProvider.clearMemoryCache();
        }
    }

    @KeepSource
    public void release() {
        // Repeated calls do nothing after the first, so onDetachedFromWindow and an explicit call
        // can both run.
        if (released) {
            return;
        }
        released = true;
        log("release");

        // Exceptions from detaching or destroying the provider are printed and swallowed, so
        // release never throws into its caller.
        try {
            ActivityLifeCycleHelper.detachFromActivity(context);
            if (newsProvider != null) {
                newsProvider.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @KeepSource
    public void setReleaseOnDetach(boolean releaseOnDetach) {
        this.releaseOnDetach = releaseOnDetach;
    }

    @KeepSource
    public NewsListView setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
        return this;
    }

    @Nullable
    private NewsPageView getCurrentPageView() {
        int currentItem = viewPager.getCurrentItem();
        return pagerAdapter.getPageView(currentItem);
    }

    public NewsProvider getNewsProvider() {
        return newsProvider;
    }

    private void createProvider() {
        // The provider gets this view at construction and as a callback; its config and channel
        // events come back through onConfigChanged and onTabChanged.
        newsProvider = new NewsProvider(newsRequest, context, this);
        newsProvider.addCallback(this);
    }

    @Override
    public void onConfigChanged() {
        // Only the first config change builds the pages; later ones are ignored here, and channel
        // changes arrive through onTabChanged instead.
        if (!initialized) {
            log("onConfigInitComplete");
            contentArea.setVisibility(VISIBLE);
            loadingArea.setVisibility(GONE);
            setupPages();
            initialized = true;
        }
    }

    @SuppressLint("InflateParams")
    private void setupPages() {
        final List<EventKey> keys = newsProvider.getChannels();
        // With no channels no adapter is built and the pager stays empty.
        if (keys == null || keys.isEmpty()) {
            return;
        }

        pagerAdapter = new PageAdapter(keys);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);

        // Same visibility rule as setTabVisibility: one channel hides the strip, two or more show
        // it unless tabs were turned off.
        if (tabVisible) {
            if(keys.size() == 1){
                tabLayout.setVisibility(GONE);
            }else {
                tabLayout.setVisibility(VISIBLE);
            }
        } else {
            tabLayout.setVisibility(GONE);
        }

        tabLayout.setOnTabClickListener(new SmartTabLayout.OnTabClickListener() {
            @Override
            public void onTabClicked(int idx) {
                int currentItemIdx = viewPager.getCurrentItem();
                //只有在当前的tab页面选中的话,点了才刷新
                if (idx == currentItemIdx) {
                    scrollToTopAndRefresh();
                }
            }
        });

        pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The provider can be destroyed by release while the pager still sends events; in
                // that case the selection is ignored.
                if (newsProvider == null) {
                    return;
                }
                // The keyword is sent to the provider before the page's loadIfNeeded, so a
                // deferred first load starts after the provider has the selected channel's
                // scenario; pages created with autoLoad already loaded in bind and skip it.
                EventKey key = pagerAdapter.getItem(position);
                if (key != null) {
                    newsProvider.setKeyword(key.getScenario());
                }
                NewsPageView view = pagerAdapter.getPageView(position);
                if (view != null) {
                    view.loadIfNeeded();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        viewPager.addOnPageChangeListener(pageListener);

        if (keys.size() >= 1) {
            // ViewPager does not report onPageSelected for the initial item when an adapter is
            // set, so page 0 is selected by hand; posting lets the pager lay out and instantiate
            // page 0 first, so getPageView(0) can find it.
            post(new Runnable() {
                @Override
                public void run() {
                    pageListener.onPageSelected(0);
                }
            });
        }
    }

    @Override
    public void onTabChanged(String category, List<EventKey> keys) {
        if (!initialized) {
            return;
        }
        // replaceItems releases every cached page. Because getItemPosition returns POSITION_NONE,
        // notifyDataSetChanged then destroys and recreates all pages for the new keys. The pager
        // reports no selection when its current position stays, so that page is selected by hand.
        pagerAdapter.replaceItems(keys);
        tabLayout.setViewPager(viewPager);
        pagerAdapter.notifyDataSetChanged();
        pageListener.onPageSelected(viewPager.getCurrentItem());

        if (tabVisible) {
            if(keys.size() == 1){
                tabLayout.setVisibility(GONE);
            }else {
                tabLayout.setVisibility(VISIBLE);
            }
        } else {
            tabLayout.setVisibility(GONE);
        }
    }

    private static void log(String fmt, Object... args) {
        Logger.logDebugWithTag("NewsListView", fmt, args);
    }

    /**
     * Keeps one NewsPageView per position in pageViews and does not drop it in destroyItem, so a
     * page that leaves the pager's off-screen range keeps its list and scroll state and is added
     * back on return; only replaceItems releases pages.
     */
    private class PageAdapter extends PagerAdapter {
        private List<EventKey> items = new ArrayList<>();
        private SparseArray<NewsPageView> pageViews = new SparseArray<>();
        PageAdapter(List<EventKey> keys) {
            items.addAll(keys);
        }

        void replaceItems(List<EventKey> items) {
            clearItems();
            this.items.addAll(items);
        }

        @Nullable
        NewsPageView getPageView(int position) {
            return pageViews.get(position);
        }

        @Nullable
        EventKey getItem(int position) {
            return items.get(position);
        }

        private void clearItems() {
            items.clear();
            // Each cached page is released, which also unregisters it from the provider, before
            // the cache is emptied.
            for (int i=0; i<pageViews.size(); ++i)
            pageViews.valueAt(i).release();
            pageViews.clear();
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab label is the key's content id, with null shown as an empty title.
            String title = items.get(position).getContentId();
            if (title == null) {
                title = "";
            }
            return title;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so identity is the
            // match.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A cached view is reused with its data refreshed; e.g. swiping from page 0 to 2
            // removes page 0 from the container, and swiping back re-adds that same instance
            // instead of binding a new one.
            NewsPageView view = pageViews.get(position);
            EventKey pageData = items.get(position);
            if (view == null) {
                view = new NewsPageView(context);
                view.bind(pageData, newsRequest, newsProvider, autoLoad);
                pageViews.put(position, view);
            } else {
                view.setPageData(pageData);
            }
            container.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view from the pager only; the instance stays cached in pageViews.
            if (object instanceof View) {
                container.removeView((View)object);
            }
        }
    }
}
