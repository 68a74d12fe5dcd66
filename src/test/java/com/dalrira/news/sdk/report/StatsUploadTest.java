/*
 * Runs the stats path end to end under Robolectric against the local server. While ConfigGate
 * reports offline mode, a reported event only lands in EventStore. The first report after going
 * online sends the stored package and records LastSendDate. The reporter must be initialised with
 * the context, and NetworkReporter's protocols set, before anything is reported.
 */
package com.dalrira.news.sdk.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalrira.news.Await;
import com.dalrira.news.sdk.report.network.NetworkReporter;
import com.dalrira.news.sdk.report.store.EventStore;
import com.dalrira.news.sdk.report.util.PrefStore;
import com.dalrira.news.utils.EventReporter;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatsUploadTest {

    @Test
    public void eventsAreStoredAndUploadedOnceOnline() throws Exception {
        LocalServer.start();
        final Context context = RuntimeEnvironment.getApplication();
        ConfigGate.setOfflineMode(true);
        ConfigGate.setCrashReportEnabled(context, true);
        EventFacade.init(context);
        // StatAgent binds the reporter to the app once per process; each test has its own app.
        NetworkReporter.initProtocols(context);
        EventReporter reporter = EventReporter.getInstance().init(context).put("Mid", 7);

        reporter.reportNewsEnter("360");
        Await.until("the event stored", () -> !EventStore.isEmpty(context));
        String stored = new String(EventStore.readNextPackage(context), "UTF-8");
        // The package holds the event as escaped JSON text, and the integer 7 put under Mid
        // appears there as the string "7".
        assertTrue(stored, stored.contains("NewsEnter") && stored.contains("\\\"Mid\\\":\\\"7\\\""));
        assertFalse(PrefStore.hasValue(context, PrefStore.PrefKey.LastSendDate.name()));

        ConfigGate.setOfflineMode(false);
        // This report is made online, and the wait below ends only when the store holds nothing,
        // so the earlier offline event must have been sent too.
        reporter.reportAdClick("reaper", "ad1", 3);
        Await.until("the events sent", () -> EventStore.isEmpty(context));
        assertTrue(PrefStore.hasValue(context, PrefStore.PrefKey.LastSendDate.name()));
    }
}
