/*
 * Drives FeedDataLoader and FeedFactory against the servers LocalServer.start runs. Each news
 * source must page and cache, each ad source must fill its queue, and shows and opens must produce
 * the reports the servers log to a file. Each test reads only the part of that file written after
 * its setUp and polls with Await. Where the novice check would hold ads back, tests call loadAds
 * directly through loadBelowTheGate. Static fields changed by reflection are put back in finally
 * blocks or in tearDown.
 */
package com.dalrira.news.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.dalrira.news.Await;
import com.dalrira.news.NewsRequest;
import com.dalrira.news.R;
import com.dalrira.news.common.OnRequestListener;
import com.dalrira.news.config.NewsConfigManager;
import com.dalrira.news.d.trial.NoviceManager;
import com.dalrira.news.loader.FeedDataLoader;
import com.dalrira.news.model.EventKey;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.sdk.report.ConfigGate;
import com.dalrira.news.sdk.report.EventFacade;
import com.dalrira.news.sdk.report.store.EventStore;
import com.dalrira.news.utils.EventReporter;
import com.dalrira.news.utils.NewsOpenHelper;
import com.dalrira.news.view.adapter.FeedAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The news and ad sources as FeedDataLoader joins them through FeedFactory, against the local
 * replacement servers (stubs/server) and the SDK stand-ins (stubs/java).
 */
@RunWith(RobolectricTestRunner.class)
public class FeedFactoryTest {
    /**
     * The servers append each report to this file. Its folder comes from the localserver.out
     * system property and defaults to target/localserver.
     */
    private static final File REPORTS = new File(System.getProperty("localserver.out", "target/localserver"),
            "feed-reports.jsonl");

    private Activity activity;
    /**
     * The file's length at setUp. reports() skips everything before it, so reports from earlier
     * tests cannot satisfy this test's checks.
     */
    private long reportsStart;

    @Before
    public void setUp() {
        LocalServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        reportsStart = REPORTS.length();
        // A device's network has a type name; Robolectric's default one has none.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // Set on the activity's ConnectivityManager, so code asking for the active network sees a
        // connected wifi with a type name.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
    }

    @After
    public void tearDown() {
        // Offline mode is static and one test turns it on, so it is reset after every test to keep
        // it from reaching the next.
        ConfigGate.setOfflineMode(false);
    }

    private NewsRequest.Builder request(String newsSource, String adSource, String adMid) {
        // Config is ignored, so the sources passed here stay the ones used.
        return new NewsRequest.Builder(activity).setIgnoreConfig(true).newsSource(newsSource).adSource(adSource)
                .adMid(adMid);
    }

    private FeedDataLoader loader(NewsRequest.Builder builder) {
        NewsRequest request = builder.build();
        // Each loader gets its own FeedFactory and NewsConfigManager, both built from the same
        // request.
        return new FeedDataLoader(activity, new FeedFactory(request, new NewsConfigManager(request)));
    }

    private static List<FeedData> page(FeedDataLoader loader, EventKey key, int mode, boolean cached) {
        loader.getFeedList(key);
        final List<List<FeedData>> got = new ArrayList<>();
        // The tests pass mode 1 for a refresh and 2 for a load-more. The cached flag asks for
        // pages from the disk cache.
        loader.requestFeeds(10, mode, key, cached, new OnRequestListener<List<FeedData>>() {
            @Override
            public void onResponse(List<FeedData> response) {
                got.add(response);
            }

            @Override
            public void onFailure(int code, String msg) {
                // Any failure ends the test, since every page asked for here must arrive.
                throw new AssertionError(key + " failed: " + code + " " + msg);
            }
        });
        // Only the first response is returned, even if the listener is called again before the
        // wait ends.
        Await.until("a page of " + key, () -> !got.isEmpty());
        return got.get(0);
    }

    /** A request listener for requests that must fail: it keeps each failure's code and message. */
    private static class Failures implements OnRequestListener<List<FeedData>> {
        /**
         * Codes and messages grow in step, one entry each per failure, so the same index in both
         * lists belongs to the same call.
         */
        final List<Integer> codes = new ArrayList<>();
        final List<String> messages = new ArrayList<>();

        @Override
        public void onResponse(List<FeedData> response) {
            throw new AssertionError("a page where none can come");
        }

        @Override
        public void onFailure(int code, String msg) {
            codes.add(code);
            messages.add(msg);
        }
    }

    /** The reports the local servers recorded since this test began. */
    private String reports() {
        try {
            // A missing file reads as no reports.
            String all = REPORTS.exists() ? new String(Files.readAllBytes(REPORTS.toPath()), "UTF-8") : "";
            // Math.min keeps substring in range if the file is shorter than at setUp. For example,
            // a start of 500 against a 300-byte file yields an empty string instead of an
            // exception.
            return all.substring((int) Math.min(reportsStart, all.length()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Loads ads as triggerLoadAd does once checkShouldLoad lets it: the novice check stays in force,
     * so the tests call the load below it.
     */
    private static AdFactory loadBelowTheGate(FeedDataLoader loader) {
        AdFactory factory = loader.getAdFactory();
        // Marked as loading, as triggerLoadAd would, before asking for a full queue's worth of
        // ads. The wait ends as soon as one ad is queued.
        factory.setLoading(true);
        factory.loadAds(factory.getMaxCount());
        // slotId and adQueue are read directly because this test shares AdFactory's package.
        Await.until(factory.slotId + " ads", () -> !factory.adQueue.isEmpty());
        return factory;
    }

    /**
     * Returns null when the key's list holds no ad, which the novice check test relies on.
     */
    private static FeedData firstAd(FeedDataLoader loader, EventKey key) {
        for (FeedData data : loader.getFeedList(key)) {
            if (data.isTypeAd()) {
                return data;
            }
        }
        return null;
    }

    @Test
    public void everyNewsSourceRefreshesLoadsMoreAndCaches() {
        // Each pair is the requested source and the channel id expected back. The unknown source
        // falls back to 360.
        String[][] sources = {{"360", "360"}, {"dftoutiao", "dftoutiao"}, {"dftoutiao2", "dftoutiao2"},
                {"zhizi", "zhizi"}, {"mobitech", "mobitech"}, {"nosuch", "360"}};
        for (String[] source : sources) {
            FeedDataLoader loader = loader(request(source[0], "reaper", "r1").debug(source[0].equals("mobitech")));
            EventKey key = new EventKey(source[1], "all", null);
            List<FeedData> first = page(loader, key, 1, false);
            List<FeedData> more = page(loader, key, 2, false);

            assertEquals(source[1], loader.getNewsFactory().getChannelId());
            assertEquals(10, first.size());
            assertEquals(10, more.size());
            // The load-more's first title must differ from the refresh's, so a new page came
            // rather than the same one. The source name serves as the assertion message.
            assertNotEquals(source[0], first.get(0).getTitle(), more.get(0).getTitle());
            assertEquals(source[1], first.get(0).getSource());
            assertTrue(first.get(0).getUrl().startsWith("http://feed.news.example/article/"));
            assertFalse(first.get(0).getImageList().isEmpty());

            // Shown and opened so the sources that report views and clicks send them. The waits
            // after the loop check those reports.
            first.get(0).show(activity, null, 1);
            first.get(0).open(activity, null);
        }
        Context app = activity.getApplicationContext();
        // After the loop, a non-empty toutiao key and a zhizi uid starting with zz must be stored
        // in preferences.
        assertFalse(app.getSharedPreferences("com.dalrira.news.prefer.TOUTIAO_KEY", 0).getString("key", "").isEmpty());
        assertTrue(app.getSharedPreferences("com.dalrira.news.prefer.ZHIZI_SESSION", 0).getString("uid", "").startsWith("zz"));
        Await.until("the zhizi events and the mobitech ping", () -> reports().contains("/gate/action")
                && reports().contains("/v1.1/visible/a01"));
        // Events with eventId 2 and then 3 must follow a /gate/action line, in that order. (?s)
        // lets the dot match across the file's lines.
        assertTrue(reports(), reports().matches("(?s).*/gate/action.*eventId.....2.*eventId.....3.*"));

        FeedDataLoader loader = loader(request("360", "reaper", "r1"));
        EventKey key = new EventKey("360", "all", null);
        String newest = page(loader, key, 1, false).get(0).getTitle();
        List<List<FeedData>> cached = new ArrayList<>();
        // The disk cache fills in the background, so each poll asks for a cached page again and
        // puts it at index 0, until a page holds 20 or more items.
        Await.until("the disk cache", () -> {
            cached.add(0, page(loader, key, 1, true));
            return cached.get(0).size() >= 20;
        });
        assertTrue(cached.get(0).get(0).isFromCache());
        boolean found = false;
        for (FeedData data : cached.get(0)) {
            found |= newest.equals(data.getTitle());
        }
        // The title of the newest refreshed item must be among the cached items.
        assertTrue(found);
    }

    @Test
    public void aDebugRequestForAnUnknownSourceFailsWithNoNewsFactory() {
        FeedDataLoader loader = loader(request("nosuch", "reaper", "r1").debug(true));
        Failures failures = new Failures();
        loader.requestFeeds(10, 1, new EventKey("nosuch", "all", null), failures);
        // Even after a stop and a start, exactly one failure must have been reported.
        loader.onStop();
        loader.onStart();

        assertEquals(Collections.singletonList("no news factory"), failures.messages);
        // A loader with no news factory has no tabs.
        assertTrue(loader.getTabs().isEmpty());
    }

    @Test
    public void noAdLoadsBehindTheNoviceCheckOrWithTheAdSwitchOff() {
        EventKey key = new EventKey("360", "all", null);
        FeedDataLoader behind = loader(request("360", "qiku", "q1"));
        page(behind, key, 1, false);
        page(behind, key, 2, false);
        AdFactory qiku = behind.getAdFactory();
        assertTrue(qiku instanceof com.dalrira.news.feed.qiku.QikuAdFactory);
        // The novice trial is still running for this fresh app, so no ad reaches the queue or the
        // feed.
        assertFalse(NoviceManager.isGrownUp(activity));
        assertTrue(qiku.adQueue.isEmpty());
        assertNull(qiku.offerAd());
        assertNull(firstAd(behind, key));

        // ad_switch false is stored with a current update_time in the config centre preferences.
        // This request does not ignore config, so its FeedFactory builds no ad factory.
        activity.getSharedPreferences("com.dalrira.news.prefer.CONFIG_CENTER", 0).edit()
                .putString("ad_switch", "false").putLong("update_time", System.currentTimeMillis()).commit();
        NewsRequest switchedOff = new NewsRequest.Builder(activity).adSource("qiku").adMid("q1").build();
        NewsConfigManager config = new NewsConfigManager(switchedOff);
        config.fetchConfig(true);
        assertNull(new FeedFactory(switchedOff, config).getAdFactory());
    }

    @Test
    public void everyAdSourceFillsTheQueueAndReportsOpenAndShow() {
        // Each pair is an ad source and its ad mid.
        String[][] sources = {{"reaper", "r1"}, {"express", "g1"}, {"hola", "7"}, {"ak", "k1"}, {"qiku", "q1"},
                {"dftoutiao", "t1"}};
        for (String[] source : sources) {
            FeedDataLoader loader = loader(request("360", source[0], source[1]));
            if (source[0].equals("dftoutiao")) {
                // union ads join a dsp page only once the union cache, asked for as the factory starts, is in
                Await.until("the union cache", () -> !ReflectionHelpers.<Collection<?>>getField(
                        loader.getAdFactory(), "cacheQueue").isEmpty());
            }
            AdFactory factory = loadBelowTheGate(loader);
            // The slotId of each factory equals its source name.
            assertEquals(source[0], factory.slotId);
            FeedData ad = (FeedData) factory.adQueue.peek();
            assertEquals(source[0], ad.getSource());
            // Every queued ad is shown, not only the first, so each one sends its own show report.
            for (Object queued : factory.adQueue) {
                ((FeedData) queued).show(activity, null, 2);
            }
            ad.open(activity, null);
        }
        Await.until("the toutiao ad reports", () -> reports().contains("/admethod/report/show/")
                && reports().contains("/admethod/report/click/") && reports().contains("/union/report"));
        // The isclientreport value "1" must appear within 600 characters after a /union/report
        // entry.
        assertTrue(reports(), reports().matches("(?s).*/union/report.{0,600}\"isclientreport\":\"1\".*"));
        assertTrue(reports().contains("/union/ping/show/"));
    }

    @Test
    public void aLoadedGoogleExpressAdShowsItsOwnViewOnItsFirstBind() {
        FeedData ad = (FeedData) loadBelowTheGate(loader(request("360", "express", "g1"))).adQueue.peek();
        // The wait requires status 1 before binding; after the adapter binds the ad, the status
        // must be 3.
        Await.until("the express ad to load", () -> ad.getStatus() == 1);
        FeedAdapter adapter = new FeedAdapter(new ArrayList<>(Collections.singletonList(ad)), activity);
        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setAdapter(adapter);
        activity.setContentView(rv);
        // Idling lets the RecyclerView lay out and bind its first item.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(15, adapter.getItemViewType(0));
        ViewGroup content = rv.getChildAt(0).findViewById(R.id.adViewContent);
        // The bound item's adViewContent must hold the ad's own view as its first child.
        assertSame(ad.getView(), content.getChildAt(0));
        assertEquals(3, ad.getStatus());
    }

    @Test
    public void eachToutiaoCategoryStartsFromItsOwnTop() {
        FeedDataLoader loader = loader(request("dftoutiao", "reaper", "r1"));
        // Another category is paged first, and the sports category must still start from its own
        // first article, so paging is kept apart per category.
        page(loader, new EventKey("dftoutiao", "guoji", null), 1, false);
        List<FeedData> sports = page(loader, new EventKey("dftoutiao", "tiyu", null), 1, false);
        assertEquals("Local club wins cup final on penalties", sports.get(0).getTitle());
    }

    @Test
    public void aToutiaoRefreshStartsFromTheTopAgainAndNoRequestStaysPending() {
        FeedDataLoader loader = loader(request("dftoutiao", "reaper", "r1"));
        EventKey key = new EventKey("dftoutiao", "all", null);
        String top = page(loader, key, 1, false).get(0).getTitle();
        page(loader, key, 2, false);
        page(loader, key, 2, false);
        // After two load-mores, a refresh returns the first page's top title again, and
        // pendingRequests must be empty.
        assertEquals(top, page(loader, key, 1, false).get(0).getTitle());
        assertTrue(ReflectionHelpers.<Map<?, ?>>getField(loader.getNewsFactory(), "pendingRequests").isEmpty());
    }

    @Test
    public void aToutiao2KeyExpiryIsRetriedAfterEarlierFailedRequests() throws Exception {
        // The class is loaded by name, and its static URLs are saved so the finally block can put
        // them back.
        Class<?> config = Class.forName("com.dalrira.news.feed.toutiao2.ToutiaoConfig");
        String baseUrl = ReflectionHelpers.getStaticField(config, "baseUrl");
        String keyUrl = ReflectionHelpers.getStaticField(config, "keyUrl");
        // the key server is not found; the ad server's report path answers no stat and no data, as
        // the pool does for an expired key
        ReflectionHelpers.setStaticField(config, "keyUrl", "http://360oscode.dftoutiao.com/nokey/code");
        // Each of the first three requests fails on the key fetch. After that the key URL is put
        // back, so the fourth request gets a key but meets an ad server that answers as for an
        // expired key.
        ReflectionHelpers.setStaticField(config, "baseUrl", "http://360osapi.dftoutiao.com/admethod/");
        try {
            NewsFeedProvider provider = loader(request("dftoutiao2", "reaper", "r1")).getNewsFactory();
            Failures listener = new Failures();
            List<Integer> failures = listener.codes;
            for (int i = 1; i <= 3; i++) {
                provider.requestFeed(10, 1, "all", false, listener);
                final int n = i;
                // Waits for each failure before sending the next request, so the three failures
                // are counted one at a time.
                Await.until("a failed key fetch", () -> failures.size() == n);
            }
            ReflectionHelpers.setStaticField(config, "keyUrl", keyUrl);
            provider.requestFeed(10, 1, "all", false, listener);
            Await.until("the expired key's end", () -> failures.size() == 4);
            // The fourth failure carries code 1.
            assertEquals(Integer.valueOf(1), failures.get(3));
            // split with limit -1 keeps trailing empty parts, so the number of pieces minus one
            // counts the newspool requests exactly, and there must be three.
            assertEquals(3, reports().split("/admethod/newsapi/newspool", -1).length - 1);
        } finally {
            ReflectionHelpers.setStaticField(config, "keyUrl", keyUrl);
            // Put back even when an assertion fails, because the fields are static and later tests
            // use them.
            ReflectionHelpers.setStaticField(config, "baseUrl", baseUrl);
        }
    }

    @Test
    public void aSwitchedBackNewsSourceGetsItsOwnProviderAndNoProviderEndsTheSearch() throws Exception {
        activity.getSharedPreferences("com.dalrira.news.prefer.CONFIG_CENTER", 0).edit()
                .putLong("update_time", System.currentTimeMillis()).commit();
        NewsRequest request = new NewsRequest.Builder(activity).newsSource("dftoutiao").build();
        NewsConfigManager config = new NewsConfigManager(request);
        config.fetchConfig(true);
        FeedFactory factory = new FeedFactory(request, config);
        NewsFeedProvider toutiao = factory.getNewsFactory();
        config.updateNewsSource("zhizi");
        NewsFeedProvider zhizi = factory.getNewsFactory();
        config.updateNewsSource("dftoutiao");
        // Switching back to a source returns the very same provider object, so the factory keeps
        // one provider per source instead of building a new one.
        assertSame(toutiao, factory.getNewsFactory());
        config.updateNewsSource("zhizi");
        assertSame(zhizi, factory.getNewsFactory());

        // a device without a cache folder: every provider fails to build
        Context noCache = new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                // Returning the wrapper itself keeps the SDK from reaching the real cache folder
                // through the application context.
                return this;
            }

            @Override
            public File getCacheDir() {
                return null;
            }
        };
        NewsRequest failing = new NewsRequest.Builder(noCache).setIgnoreConfig(true).build();
        FeedFactory none = new FeedFactory(failing, new NewsConfigManager(failing));
        final List<NewsFeedProvider> got = new ArrayList<>();
        // Runs on a daemon thread with a ten-second join, so a search that never ends fails the
        // size check instead of hanging the run.
        Thread picking = new Thread(() -> got.add(none.getNewsFactory()));
        picking.setDaemon(true);
        picking.start();
        picking.join(10000);
        assertEquals(1, got.size());
        // With every provider failing to build, the search ends and returns null.
        assertNull(got.get(0));
    }

    @Test
    public void aToutiaoAdOpenedWhereCustomTabsAreAvailableIsReported() {
        ComponentName tabs = new ComponentName("com.android.chrome", "CustomTabsService");
        // A service answering the custom tabs action is registered, so the open path finds custom
        // tabs available.
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(tabs);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(tabs,
                new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        NewsOpenHelper.getInstance().bind(activity);
        try {
            FeedData ad = (FeedData) loadBelowTheGate(loader(request("360", "dftoutiao", "t1"))).adQueue.peek();
            ad.open(activity, null);
            Await.until("the click report", () -> reports().contains("/admethod/report/click/"));
        } finally {
            // The static instance is cleared so this binding does not carry into other tests.
            ReflectionHelpers.setStaticField(NewsOpenHelper.class, "instance", null);
        }
    }

    @Test
    public void openingAndShowingHandsBundlesToTheHostAndReportsStats() {
        Context app = activity.getApplicationContext();
        ConfigGate.setOfflineMode(true);
        EventFacade.init(app);
        EventReporter.getInstance().init(app);
        final List<Bundle> bundles = new ArrayList<>();
        FeedDataLoader loader = loader(request("360", "qiku", "q1")
                .onNewsOpenListener(b -> {
                    bundles.add(b);
                    // Returning false leaves the opening to the SDK, which starts
                    // NewsBrowserActivity as checked below.
                    return false;
                })
                .setOnNewsShowListener(bundles::add)
                .setOnAdOpenListener(bundles::add)
                .setOnAdShowListener(bundles::add));
        EventKey key = new EventKey("360", "all", null);
        page(loader, key, 1, false);
        page(loader, key, 2, false);
        FeedData news = loader.getFeedList(key).get(0);
        FeedData ad = (FeedData) loadBelowTheGate(loader).adQueue.peek();

        news.show(activity, null, 4);
        news.open(activity, null);
        ad.show(activity, null, 6);
        ad.open(activity, null);

        // There must be four bundles, in call order: news show, news open, ad show, ad open.
        assertEquals(4, bundles.size());
        assertEquals(news.getUrl(), bundles.get(0).getString("url"));
        assertEquals(4, bundles.get(0).getInt("pos"));
        assertEquals(news.getId(), bundles.get(1).getString("id"));
        assertTrue(bundles.get(1).containsKey("custom_tab"));
        assertEquals("qiku", bundles.get(2).getString("source"));
        assertEquals(6, bundles.get(2).getInt("pos"));
        assertEquals(ad.getTitle(), bundles.get(3).getString("title"));
        assertTrue(shadowOf(activity).getNextStartedActivity().getComponent().getClassName().endsWith("NewsBrowserActivity"));
        final String[] stored = {""};
        Await.until("the stats events", () -> {
            // readNextPackage is polled until all four event names appear in what the store
            // returns.
            stored[0] = new String(EventStore.readNextPackage(app));
            return stored[0].contains("NewsShow") && stored[0].contains("NewsClick") && stored[0].contains("AdShow")
                    && stored[0].contains("AdClick");
        });
        // a load-more that succeeds: way default (0), status succeeded (1); the qiku load succeeded
        assertFalse(stored[0], stored[0].contains("RequestWay\\\":\\\"1"));
        for (String event : new String[]{"NewsRequest", "AdRequest"}) {
            // Both NewsRequest and AdRequest must carry RequestStatus 1 inside their attr. The
            // doubled backslashes match the escaped quotes of attr's nested JSON.
            assertTrue(stored[0], stored[0].matches("(?s).*\"" + event + "\",\"attr\":\"[^}]*RequestStatus\\\\\":\\\\\"1.*"));
        }
    }
}
