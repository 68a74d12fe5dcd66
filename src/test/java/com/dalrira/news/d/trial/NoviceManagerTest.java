/*
 * Checks the novice trial. Once a network time is fetched, the first use is stored encrypted under
 * lastTime in novice_config. While the trial runs, isGrownUp is false and the ad factory hands out
 * no ads. A stored value that does not decrypt counts as no record, and a new time replaces it.
 */
package com.dalrira.news.d.trial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.dalrira.news.Await;
import com.dalrira.news.NewsRequest;
import com.dalrira.news.config.NewsConfigManager;
import com.dalrira.news.feed.AdFactory;
import com.dalrira.news.feed.FeedFactory;
import com.dalrira.news.loader.FeedDataLoader;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoviceManagerTest {
    private Application app;
    private SharedPreferences config;

    @Before
    public void setUp() {
        LocalServer.start();
        app = RuntimeEnvironment.getApplication();
        config = app.getSharedPreferences("novice_config", Context.MODE_PRIVATE);
    }

    /**
     * Reads lastTime back using the package name hashed twice as the key, then aesTransform with
     * argument 2. It throws if the value does not decrypt to a number.
     */
    private long storedFirstUse() {
        String key = CryptoUtils.hashRepeatedly(app.getPackageName(), 2);
        return Long.parseLong(CryptoUtils.aesTransform(config.getString("lastTime", null), key, 2));
    }

    @Test
    public void recordsFirstUseByNetworkTimeAndHoldsAdsBack() {
        NewsRequest request = new NewsRequest.Builder(app).setMonitorLifeCycle(false).build();
        NewsConfigManager newsConfig = new NewsConfigManager(request);
        AdFactory ads = new FeedDataLoader(app, new FeedFactory(request, newsConfig)).getAdFactory();

        assertNotNull(ads);
        // While the trial runs, triggerLoadAd leaves the queue empty and isLoading false.
        ads.triggerLoadAd();
        assertNull(ads.offerAd());
        assertFalse(ads.isLoading());

        Await.until("the network time", () -> config.contains("lastTime"));
        // The stored time must lie within a minute of now, so it is the current network time and
        // not an old one.
        assertTrue(Math.abs(storedFirstUse() - System.currentTimeMillis()) < 60000);
        assertFalse(NoviceManager.isGrownUp(app));
        // hasGrownUp is not written while the trial is still running.
        assertFalse(config.contains("hasGrownUp"));
        newsConfig.stop();
    }

    @Test
    public void unreadableFirstUseStartsTheTrialAgain() {
        // A plain string sits where an encrypted one belongs. isGrownUp must return false on it
        // rather than fail.
        config.edit().putString("lastTime", "not encrypted").apply();

        assertFalse(NoviceManager.isGrownUp(app));

        // Waits until the SDK overwrites the unreadable value, which shows that the trial was
        // started again.
        Await.until("the network time", () -> !"not encrypted".equals(config.getString("lastTime", null)));
        assertTrue(Math.abs(storedFirstUse() - System.currentTimeMillis()) < 60000);
        assertFalse(NoviceManager.isGrownUp(app));
    }
}
