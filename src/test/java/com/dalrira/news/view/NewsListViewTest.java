package com.dalrira.news.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import com.dalrira.news.model.FeedData;

import org.junit.BeforeClass;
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
    private FragmentActivity activity;

    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    private NewsRequest.Builder request() {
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
            return rv != null && rv.getAdapter().getItemCount() > 1 && rv.getChildCount() > 1;
        });
        return currentRecycler(list);
    }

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
        assertEquals(View.VISIBLE, list.findViewById(R.id.areaLoading).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.areaContent).getVisibility());

        RecyclerView rv = awaitRows(list);
        assertEquals(View.GONE, list.findViewById(R.id.areaLoading).getVisibility());
        ViewGroup strip = (ViewGroup) ((ViewGroup) list.findViewById(R.id.tabLayout)).getChildAt(0);
        assertEquals(View.VISIBLE, list.findViewById(R.id.tabLayout).getVisibility());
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

    @Test
    public void aSingleTabShowsNoStrip() throws Exception {
        NewsListView list = show(request().setIgnoreConfig(true));
        awaitRows(list);
        assertEquals(View.GONE, list.findViewById(R.id.tabLayout).getVisibility());
    }

    /** Records the answer of NewsListView.loadData. */
    private static class Answer implements OnRequestListener<List<FeedData>> {
        List<FeedData> items;
        Integer code;

        public void onResponse(List<FeedData> response) {
            items = response;
        }

        public void onFailure(int code, String msg) {
            this.code = code;
        }
    }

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
        list.loadData(1, true, early);
        assertEquals(Integer.valueOf(0), early.code);
        RecyclerView rv = awaitRows(list);
        int firstCount = rv.getAdapter().getItemCount();
        NewsPageView page = (NewsPageView) rv.getParent().getParent();

        // Pull-down refresh: the header tells how many new stories came, and a "read up to
        // here" row separates them from the earlier ones.
        Answer refresh = loadData(list, 1);
        int fresh = refresh.items.size();
        assertTrue(fresh > 0);
        View header = ((ViewGroup) page.findViewById(R.id.swipeLayout)).getChildAt(0);
        assertEquals(activity.getString(R.string.tips_refresh_success, fresh), text(page, R.id.txtTips));
        assertTrue(viewTypes(rv).contains(1));

        // Load more at the bottom: the footer tells the result the same way.
        Answer more = loadData(list, 2);
        View footer = rv.getLayoutManager().findViewByPosition(rv.getAdapter().getItemCount() - 1);
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        footer = rv.getLayoutManager().findViewByPosition(rv.getAdapter().getItemCount() - 1);
        String expected = more.items.isEmpty() ? activity.getString(R.string.tips_no_new_news)
                : activity.getString(R.string.tips_refresh_success, more.items.size());
        assertEquals(expected, text(footer, R.id.txtTips));

        // Tapping the tab on screen scrolls up and refreshes; so does the "read up to here" row.
        ViewGroup strip = (ViewGroup) ((ViewGroup) list.findViewById(R.id.tabLayout)).getChildAt(0);
        strip.getChildAt(0).performClick();
        assertEquals(activity.getString(R.string.tips_refreshing), text(header, R.id.txtRefresh));
        await(() -> rv.getAdapter().getItemCount() > firstCount + fresh);
    }
}
