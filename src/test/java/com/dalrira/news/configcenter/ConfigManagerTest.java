/*
 * Sends the config centre a request for an API it does not serve. The listener must get a bundle
 * with result false, error 1004 and no bundle under the requested name.
 */
package com.dalrira.news.configcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.dalrira.news.Await;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    @Test
    public void anApiTheCentreLacksReportsItsErrorAndNoRows() {
        LocalServer.start();
        // Destroyed before getInstance and again after the wait, so this test does not use a
        // manager left by another test and leaves none behind.
        ConfigManager.destroy();
        RequestInfo info = new RequestInfo();
        info.setAppId("NewsSDKAbroad");
        info.setVersion("2.0.1");
        info.addRequest("getNoSuchConfig", new Bundle());
        // A one-slot array lets the listener hand its bundle back to the test from whichever
        // thread it runs on.
        final Bundle[] output = new Bundle[1];

        ConfigManager.getInstance(RuntimeEnvironment.getApplication()).fetchConfig(info, new ConfigListener() {
            @Override
            public void onConfigChanged(Bundle result) {
                output[0] = result;
            }
        });
        // Await idles the main looper on every poll, so a callback posted there gets to run.
        Await.until("the config centre", () -> output[0] != null);
        ConfigManager.destroy();

        assertFalse(output[0].getBoolean("result"));
        assertEquals(1004, output[0].getInt("error"));
        assertNull(output[0].getBundle("getNoSuchConfig"));
    }
}
