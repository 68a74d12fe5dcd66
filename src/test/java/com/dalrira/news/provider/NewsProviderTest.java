/*
 * Checks the NewsProvider lifecycle against the local servers. start builds a provider and waits
 * for its first config callback, which is counted in configChanges. Tests read started services
 * from the application's shadow to see session actions. They compare channels and settings with
 * and without remote config, and check that destroy works once and unhooks the activity it
 * follows. tearDown destroys whatever provider a test built.
 */
package com.dalrira.news.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dalrira.news.Await;
import com.dalrira.news.NewsRequest;
import com.dalrira.news.model.EventKey;
import com.dalrira.news.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NewsProviderTest {
    private Activity activity;
    private NewsProvider provider;
    /**
     * Incremented by the provider's callback; start and the host test wait until it is above zero.
     */
    private int configChanges;

    @Before
    public void setUp() {
        LocalServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (provider != null) {
            // Also runs after tests that already called destroy, which destroyTearsDownOnce shows
            // is allowed.
            provider.destroy();
        }
    }

    private NewsProvider start(NewsRequest.Builder builder) {
        provider = new NewsProvider(builder.build(), activity, () -> configChanges++);
        // The tests read channels and settings only after the first config callback has come.
        Await.until("the config", () -> configChanges > 0);
        return provider;
    }

    private List<String> startedActions() {
        List<String> actions = new ArrayList<>();
        // Each call to getNextStartedService removes one intent, so this loop drains the list and
        // a later call sees only services started since.
        for (Intent i; (i = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            actions.add(i.getAction());
        }
        return actions;
    }

    @Test
    public void setsUpSessionFollowingTheActivity() {
        start(new NewsRequest.Builder(activity));

        // With the builder's defaults, logging stays off.
        assertFalse(Logger.logEnabled);
        assertTrue(startedActions().contains("com.dalrira.news.service.NewsBrowserService.ACTION_ENTER"));
    }

    @Test
    public void remoteConfigGivesSettingsAndTabs() {
        start(new NewsRequest.Builder(activity));

        List<EventKey> tabs = provider.getChannels();
        // The remote config gives four tabs on the 360 source, page size 12 and ad positions 3 and
        // 8. The page size is also stored as the string "12" in the config centre preferences.
        assertEquals(Arrays.asList(new EventKey("360", "1", "Recommend"), new EventKey("360", "2", "World"),
                new EventKey("360", "3", "Sports"), new EventKey("360", "4", "Tech")), tabs);
        assertEquals(12, provider.getConfigManager().getPageSize());
        assertEquals(Arrays.asList(3, 8), provider.getConfigManager().getAdPositions());
        assertEquals("12", activity.getSharedPreferences("com.dalrira.news.prefer.CONFIG_CENTER", Context.MODE_PRIVATE)
                .getString("page_size", null));
    }

    @Test
    public void ignoreConfigKeepsDefaultsAndOneTab() {
        start(new NewsRequest.Builder(activity).setIgnoreConfig(true));

        // Ignoring config leaves page size 10, one ad position at 6, and a single tab whose
        // channel id is the source name.
        assertEquals(10, provider.getConfigManager().getPageSize());
        assertEquals(Arrays.asList(6), provider.getConfigManager().getAdPositions());
        assertEquals(Arrays.asList(new EventKey("360", "360", null)), provider.getChannels());
    }

    @Test
    public void destroyTearsDownOnce() {
        start(new NewsRequest.Builder(activity).setMonitorLifeCycle(false));
        // Drains the services started while starting, so only what destroy starts is seen below.
        startedActions();

        provider.destroy();
        provider.destroy();

        // After destroy, the config manager is null and the channels list is empty.
        assertNull(provider.getConfigManager());
        assertTrue(provider.getChannels().isEmpty());
        // Two destroy calls start exactly one service, with ACTION_DESTROY.
        assertEquals(Arrays.asList("com.dalrira.news.service.NewsBrowserService.ACTION_DESTROY"), startedActions());
    }

    @Test
    public void destroyUnhooksTheActivityItFollows() {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        // Built directly rather than through start, so the provider follows host, a second
        // activity, while its request is built from activity.
        provider = new NewsProvider(new NewsRequest.Builder(activity).build(), host.get(), () -> configChanges++);
        Await.until("the config", () -> configChanges > 0);

        provider.destroy();
        // Idling runs anything destroy posted before host moves through its lifecycle.
        shadowOf(Looper.getMainLooper()).idle();
        // The test has no assertion, so it passes as long as cycling host after destroy throws
        // nothing.
        host.pause().stop().start().resume();
    }
}
