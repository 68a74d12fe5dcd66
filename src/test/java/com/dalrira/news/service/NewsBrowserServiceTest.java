/*
 * Drives NewsBrowserService with the intents a NewsProvider sends. Each intent is taken from
 * Robolectric's record of started services and handed to a service built by ServiceController.
 * Kill timing is checked by advancing the main looper's clock and asking ShadowProcess whether
 * this process's pid was killed.
 */
package com.dalrira.news.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.FragmentActivity;

import com.dalrira.news.NewsRequest;
import com.dalrira.news.provider.NewsProvider;
import com.dalrira.news.view.NewsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

import localserver.LocalServer;

/**
 * The browser process's keeper: it follows the ENTER, LEAVE and DESTROY intents that the
 * NewsProvider of a NewsListView sends, and kills its own process two minutes after a leave or at
 * once on destroy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NewsBrowserServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<NewsBrowserService> service;

    /**
     * Consumes the next intent passed to startService, so calls must follow the order the provider
     * sent them. It fails if the action or target class differs, then delivers the intent with
     * flags 0 and start id 1.
     */
    private void deliverNext(String action) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("com.dalrira.news.service.NewsBrowserService." + action, intent.getAction());
        assertEquals(NewsBrowserService.class.getName(), intent.getComponent().getClassName());
        service.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Runs every main-looper task due within the given time. A kill, once recorded, stays reported
     * until clearKilledProcesses.
     */
    private static boolean killedAfter(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        return ShadowProcess.wasKilled(Process.myPid());
    }

    @Test
    public void followsEnterLeaveAndDestroyAsTheProviderSendsThem() {
        LocalServer.start();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        NewsListView list = new NewsListView(activity);
        activity.setContentView(list);
        list.loadNews(new NewsRequest.Builder(activity).setChannel("test").build());
        shadowOf(Looper.getMainLooper()).idle();
        NewsProvider provider = list.getNewsProvider();
        service = Robolectric.buildService(NewsBrowserService.class).create();

        // The ENTER was recorded while the list loaded, before the service existed, because
        // started-service intents queue on the application.
        deliverNext("ACTION_ENTER");
        provider.onLeave();
        deliverNext("ACTION_LEAVE");
        // 100 seconds is short of the two-minute delay, and the ENTER that follows keeps the
        // process alive even three minutes on.
        assertFalse(killedAfter(Duration.ofSeconds(100)));
        provider.onEnter();
        deliverNext("ACTION_ENTER");
        assertFalse(killedAfter(Duration.ofMinutes(3)));

        provider.onLeave();
        deliverNext("ACTION_LEAVE");
        assertTrue(killedAfter(Duration.ofMinutes(2)));
        // Cleared so the check after DESTROY sees only a kill made by it, with no looper time
        // passed.
        ShadowProcess.clearKilledProcesses();

        list.release();
        deliverNext("ACTION_DESTROY");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aStickyRestartWithNoIntentKillsNothing() {
        service = Robolectric.buildService(NewsBrowserService.class).create();
        // A null intent with START_FLAG_RETRY is how a restarted sticky service is called.
        service.get().onStartCommand(null, android.app.Service.START_FLAG_RETRY, 1);
        assertFalse(killedAfter(Duration.ofMinutes(3)));
    }
}
