/*
 * Exercises NewsListView against the local server, waiting on real background loads by alternating
 * main-looper idling with short sleeps in await. The helpers find the page on screen through the
 * ViewPager scroll offset, then its RecyclerView, pull header and error view, while Answer
 * captures what loadData reports. Tests cover the first load and tabs, refresh and load more,
 * nested loads, and tab changes. They also cover network failure with disk-cache fallback, and how
 * opening an item goes through the host listener, the in-app browser or a Custom Tabs service.
 */
package com.dalrira.news.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrira.news.NewsRequest;
import com.dalrira.news.R;
import com.dalrira.news.common.OnNewsOpenListener;
import com.dalrira.news.common.OnNewsShowListener;
import com.dalrira.news.common.OnRequestListener;
import com.dalrira.news.model.EventKey;
import com.dalrira.news.model.FeedData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import localserver.LocalServer;

/**
 * The news feed as a host app embeds it: a NewsListView in a plain support FragmentActivity, fed
 * by the local replacement server (stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w360dp-h720dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsListViewTest {
    /**
     * Set by request, so request must run before show or any use of the activity.
     */
    private FragmentActivity activity;

    /**
     * Each call starts a fresh activity, so a later show uses the newest host. The feed is asked
     * for channel test with mid 100.
     */
    private NewsRequest.Builder request() {
        LocalServer.start();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        return new NewsRequest.Builder(activity).setChannel("test").setNewsMid("100");
    }

    private NewsListView show(NewsRequest.Builder builder) {
        NewsListView list = new NewsListView(activity);
        activity.setContentView(list);
        list.loadNews(builder.build());
        return list;
    }

    /** The recycler of the page on screen, once it shows rows. */
    private static RecyclerView awaitRows(final NewsListView list) throws Exception {
        await(() -> {
            RecyclerView rv = currentRecycler(list);
            // Needs two or more adapter items and two or more attached children, so a list with a
            // single entry does not count as loaded.
            return rv != null && rv.getAdapter().getItemCount() > 1 && rv.getChildCount() > 1;
        });
        return currentRecycler(list);
    }

    /**
     * The page on screen is the child whose left edge equals the pager's scroll offset. With pages
     * of width w and the second selected, scrollX is w, matching the second page's left. Returns
     * null before the pager has pages.
     */
    private static RecyclerView currentRecycler(NewsListView list) {
        ViewPager pager = list.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return page.findViewById(R.id.recyclerView);
            }
        }
        return null;
    }

    /**
     * Up to 300 rounds of running due main-looper tasks then sleeping 50 ms, about 15 seconds in
     * all. The sleep gives the network threads time, and the idle delivers their results on the
     * main thread.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The pull-down header that the page put into its SwipeRefreshLayout. */
    private static View refreshHeader(View page) {
        ViewGroup swipe = page.findViewById(R.id.swipeLayout);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i) instanceof android.widget.RelativeLayout) {
                return swipe.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Collects the distinct view types over every adapter position, including rows not laid out.
     */
    private static Set<Integer> viewTypes(RecyclerView rv) {
        Set<Integer> types = new HashSet<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            types.add(rv.getAdapter().getItemViewType(i));
        }
        return types;
    }

    @Test
    public void showsOnePagePerConfiguredTabWithItemsInTheirLayouts() throws Exception {
        NewsListView list = show(request());
        // Right after loadNews, before any task runs, only the loading area is visible.
        assertEquals(View.VISIBLE, list.findViewById(R.id.areaLoading).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.areaContent).getVisibility());

        RecyclerView rv = awaitRows(list);
        assertEquals(View.GONE, list.findViewById(R.id.areaLoading).getVisibility());
        ViewGroup strip = (ViewGroup) ((ViewGroup) list.findViewById(R.id.tabLayout)).getChildAt(0);
        assertEquals(View.VISIBLE, list.findViewById(R.id.tabLayout).getVisibility());
        // The tab strip is the first child of tabLayout, with one child per tab: four here, from
        // Recommend to Tech.
        assertEquals(4, strip.getChildCount());
        assertEquals("Recommend", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("Tech", ((TextView) strip.getChildAt(3)).getText().toString());

        // Three images, no image and one big image; no ad rows during the novice period.
        Set<Integer> types = viewTypes(rv);
        assertTrue(types.toString(), types.containsAll(java.util.Arrays.asList(24, 21, 22)));
        for (int type : types) {
            assertFalse(types.toString(), type >= 10 && type < 20);
        }
        View row = rv.getChildAt(0);
        assertEquals("City opens new riverside park", text(row, R.id.txtText));
        assertFalse(text(row, R.id.txtOrigin).isEmpty());
        assertFalse(text(row, R.id.txtTime).isEmpty());
        NewsBrowserActivityTest.screenshot(activity, "news-feed.png");
    }

    /** Records the answer of NewsListView.loadData. */
    private static class Answer implements OnRequestListener<List<FeedData>> {
        /**
         * Both fields stay null until a callback runs; code is boxed so a failure code of 0
         * differs from no answer.
         */
        List<FeedData> items;
        Integer code;

        public void onResponse(List<FeedData> response) {
            items = response;
        }

        public void onFailure(int code, String msg) {
            this.code = code;
        }
    }

    /**
     * Waits for either callback, then runs two seconds of main-looper time so delayed updates to
     * the header or footer tips happen before asserting.
     */
    private static Answer loadData(NewsListView list, int type) throws Exception {
        final Answer answer = new Answer();
        list.loadData(type, true, answer);
        await(() -> answer.items != null || answer.code != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return answer;
    }

    @Test
    public void refreshesAndLoadsMoreWithHeaderAndFooterStates() throws Exception {
        NewsListView list = show(request());
        Answer early = new Answer();
        // A load asked for before the first page arrives fails at once, with code 0 and no
        // waiting.
        list.loadData(1, true, early);
        assertEquals(Integer.valueOf(0), early.code);
        RecyclerView rv = awaitRows(list);
        int firstCount = rv.getAdapter().getItemCount();
        // The page view is the recycler's grandparent.
        NewsPageView page = (NewsPageView) rv.getParent().getParent();
        View header = refreshHeader(page);
        assertEquals(activity.getString(R.string.tips_pull_to_refresh), text(header, R.id.txtRefresh));

        // Pull-down refresh: the header tells how many new stories came, and a "read up to
        // here" row separates them from the earlier ones.
        Answer refresh = loadData(list, 1);
        int fresh = refresh.items.size();
        assertTrue(fresh > 0);
        assertEquals(activity.getString(R.string.tips_refresh_success, fresh), text(header, R.id.txtTips));
        // View type 1 is the read-up-to-here row.
        assertTrue(viewTypes(rv).contains(1));

        // Load more at the bottom: the footer tells the result the same way.
        Answer more = loadData(list, 2);
        // Scrolled to the end so the footer, at the last adapter position, is laid out. With no
        // new items it says there was no new news.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View footer = rv.getLayoutManager().findViewByPosition(rv.getAdapter().getItemCount() - 1);
        String expected = more.items.isEmpty() ? activity.getString(R.string.tips_no_new_news)
                : activity.getString(R.string.tips_refresh_success, more.items.size());
        assertEquals(expected, text(footer, R.id.txtTips));

        // A pull-up at the end of the list loads more as well.
        assertFalse(rv.canScrollVertically(1));
        rv.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, 100, 400, 0));
        rv.onTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, 100, 250, 0));
        assertEquals(activity.getString(R.string.tips_refreshing2), text(footer, R.id.txtRefresh));
        assertEquals(View.VISIBLE, footer.findViewById(R.id.areaRefresh).getVisibility());
        // The tips area appearing marks the end of that load.
        await(() -> footer.findViewById(R.id.areaTips).getVisibility() == View.VISIBLE);

        // Tapping the tab on screen scrolls up and refreshes; so does the "read up to here" row.
        ViewGroup strip = (ViewGroup) ((ViewGroup) list.findViewById(R.id.tabLayout)).getChildAt(0);
        strip.getChildAt(0).performClick();
        assertEquals(activity.getString(R.string.tips_refreshing), text(header, R.id.txtRefresh));
        // Growth of the item count shows the tab refresh brought new rows.
        int beforeTap = rv.getAdapter().getItemCount();
        await(() -> rv.getAdapter().getItemCount() > beforeTap);
        // Ends on the last position of view type 1, since later matches overwrite earlier ones.
        int row = -1;
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            if (rv.getAdapter().getItemViewType(i) == 1) {
                row = i;
            }
        }
        rv.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        showRefreshHereAndTap(rv, row, header);
    }

    /**
     * Blanks the header text first, so the refreshing text seen after the tap comes from the tap
     * and not from the earlier tab refresh. It then waits for the list to grow.
     */
    private void showRefreshHereAndTap(RecyclerView rv, int row, View header) throws Exception {
        ((TextView) header.findViewById(R.id.txtRefresh)).setText("");
        rv.getLayoutManager().findViewByPosition(row).performClick();
        assertEquals(activity.getString(R.string.tips_refreshing), text(header, R.id.txtRefresh));
        int beforeTap = rv.getAdapter().getItemCount();
        await(() -> rv.getAdapter().getItemCount() > beforeTap);
    }

    /** Sends every connection through a dead proxy while {@link #down} is set: the server is out of reach. */
    private static class Unreachable extends ProxySelector {
        /**
         * Read when the selector is created, so it holds the default from before setDefault and
         * can be put back.
         */
        final ProxySelector normal = ProxySelector.getDefault();
        /**
         * volatile because connection threads read it while the test flips it.
         */
        volatile boolean down = true;

        public List<Proxy> select(URI uri) {
            return down ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)))
                    : normal.select(uri);
        }

        public void connectFailed(URI uri, SocketAddress sa, IOException e) {
        }
    }

    @Test
    public void aCallbackThatLoadsAgainGetsTheAnswerOfThatLoad() throws Exception {
        NewsRequest.Builder builder = request();
        NewsListView list = new NewsListView(activity);
        // Before loadNews there is no provider whose cache could be cleared.
        list.clearMemCache();
        activity.setContentView(list);
        list.loadNews(builder.build());
        awaitRows(list);

        // first's callback starts a second load from within onResponse. Both must get an answer,
        // so the nested load is not lost while the first is being reported.
        final Answer second = new Answer();
        Answer first = new Answer() {
            public void onResponse(List<FeedData> response) {
                super.onResponse(response);
                list.loadData(2, true, second);
            }
        };
        list.loadData(1, true, first);
        // Only the inner answer is awaited, since it can come only after the outer one.
        await(() -> second.items != null || second.code != null);
        assertNotNull(first.items);
        assertNotNull(second.items);
    }

    @Test
    public void aTabChangeSelectsAndLoadsTheRebuiltCurrentPageWithAutoLoadOff() throws Exception {
        // With autoLoad off, the new current page after a tab change must still get rows.
        NewsListView list = show(request().setAutoLoad(false));
        RecyclerView before = awaitRows(list);
        // Reversing the provider's channels changes the tab order. A different recycler afterwards
        // shows the current page was recreated.
        List<EventKey> keys = new ArrayList<>(list.getNewsProvider().getChannels());
        Collections.reverse(keys);
        list.onTabChanged(null, keys);
        assertNotSame(before, awaitRows(list));
    }

    @Test
    public void showsTheErrorStateRetriesOnTapAndFallsBackToTheDiskCache() throws Exception {
        // Set before request, so the first load and all later ones fail until down is cleared.
        Unreachable proxy = new Unreachable();
        ProxySelector.setDefault(proxy);
        try {
            NewsRequest.Builder builder = request();
            android.net.ConnectivityManager cm = activity.getSystemService(android.net.ConnectivityManager.class);
            // Kept so connectivity can be restored after it is removed below.
            android.net.NetworkInfo online = cm.getActiveNetworkInfo();
            NewsListView list = show(builder);
            await(() -> currentRecycler(list) != null);
            final View error = ((View) currentRecycler(list).getParent().getParent()).findViewById(R.id.newsErrorView);
            await(() -> error.getVisibility() == View.VISIBLE);
            // An unreachable server, with a network present, shows the bad-request reason.
            assertEquals(activity.getString(R.string.tips_error_bad_request), text(error, R.id.txtReason));
            // Without the config centre the list has its one default tab, and no tab strip.
            assertEquals(View.GONE, list.findViewById(R.id.tabLayout).getVisibility());

            // With no active network, the retry reports the bad-network reason and the error view
            // stays.
            shadowOf(cm).setActiveNetworkInfo(null);
            error.performClick();
            await(() -> text(error, R.id.txtReason).equals(activity.getString(R.string.tips_error_bad_net)));
            assertEquals(View.VISIBLE, error.getVisibility());

            // Back online, a tap on the error view loads the feed.
            shadowOf(cm).setActiveNetworkInfo(online);
            proxy.down = false;
            error.performClick();
            RecyclerView rv = awaitRows(list);
            assertEquals(View.GONE, error.getVisibility());
            String first = text(rv.getChildAt(0), R.id.txtText);

            // Released, the list keeps its feed on disk: a new list shows it while the server is
            // out of reach, with no error view.
            list.release();
            proxy.down = true;
            NewsListView again = show(request());
            RecyclerView cached = awaitRows(again);
            assertEquals(first, text(cached.getChildAt(0), R.id.txtText));
            assertEquals(View.GONE, ((View) cached.getParent().getParent()).findViewById(R.id.newsErrorView).getVisibility());
        } finally {
            // Restores the earlier selector so other tests reach the server.
            ProxySelector.setDefault(proxy.normal);
        }
    }

    @Test
    public void openingAnItemMarksItViewedAndOpensItUnlessTheHostCancels() throws Exception {
        final List<Bundle> opened = new ArrayList<>();
        final List<Bundle> shown = new ArrayList<>();
        // An array so the anonymous listener sees later changes; true makes onOpen cancel the
        // open.
        final boolean[] cancel = {true};
        NewsListView list = show(request()
                .setOnNewsShowListener(new OnNewsShowListener() {
                    public void onShow(Bundle params) {
                        shown.add(params);
                    }
                })
                .setOnNewsOpenListener(new OnNewsOpenListener() {
                    public boolean onOpen(Bundle params) {
                        opened.add(params);
                        return cancel[0];
                    }
                }));
        RecyclerView rv = awaitRows(list);
        // Drains the started-activity queue so later reads see only what the item clicks start.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the provider's runtime permission request
        }
        assertFalse(shown.isEmpty());
        List<String> shownTitles = new ArrayList<>();
        for (Bundle params : shown) {
            shownTitles.add(params.getString("title"));
        }
        assertTrue(shownTitles.contains(text(rv.getChildAt(0), R.id.txtText)));

        View row = rv.getChildAt(0);
        row.performClick();
        // The clicked row is marked selected and the host was asked, but since it cancelled, no
        // activity starts.
        assertTrue(row.isSelected());
        assertEquals(1, opened.size());
        assertNull(shadowOf(activity).getNextStartedActivity());

        cancel[0] = false;
        // Now the host lets the open through, and the in-app browser gets the url the host was
        // given and the row's title.
        rv.getChildAt(1).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(opened.get(1).getString("url"), browser.getStringExtra("url"));
        assertEquals(text(rv.getChildAt(1), R.id.txtText), browser.getStringExtra("title"));

        // With a Custom Tabs browser installed the item opens there, and the host is not asked.
        android.content.ComponentName tabs = new android.content.ComponentName("com.android.chrome", "CustomTabsService");
        // Registers a service answering the Custom Tabs action under the package the intent is
        // then expected to name.
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(tabs);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(tabs,
                new android.content.IntentFilter("android.support.customtabs.action.CustomTabsService"));
        rv.getChildAt(2).performClick();
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.chrome", tab.getPackage());
        assertNotNull(tab.getData());
        // The count stays at two: the host listener was not called for this open.
        assertEquals(2, opened.size());
    }
}
