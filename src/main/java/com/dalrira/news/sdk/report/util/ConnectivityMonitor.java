/*
 * Registers one broadcast receiver for connectivity changes and for the screen turning on or off.
 * On each broadcast it reads the active network afresh, then calls exactly one listener method.
 * Each call to register adds another receiver, so calling it twice doubles the callbacks.
 */
package com.dalrira.news.sdk.report.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the listener of network changes and of the screen going on or off, with whether a
 * network is up and its type (-1 for none).
 */
public class ConnectivityMonitor {

    /**
     * All three methods get the same pair of values. networkIsAvailable is true only when an
     * active network is connected. networkClass is the ConnectivityManager type, or -1 when there
     * is no active network.
     */
    public interface ConnectivityListener {
        void onConnectivityChanged(boolean networkIsAvailable, int networkClass);

        void onScreenOn(boolean networkIsAvailable, int networkClass);

        void onScreenOff(boolean networkIsAvailable, int networkClass);
    }

    /**
     * The suppression covers CONNECTIVITY_ACTION and NetworkInfo, which are deprecated.
     */
    @SuppressWarnings("deprecation")
    public static void register(Context context, final ConnectivityListener listener) {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // A missing connectivity service is treated like having no network.
                NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                boolean available = info != null && info.isConnected();
                // A network can be present but not yet connected, giving false with a real type,
                // e.g. false and 0 for a mobile network still connecting.
                int type = info == null ? -1 : info.getType();
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    listener.onScreenOn(available, type);
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    listener.onScreenOff(available, type);
                } else {
                    // With this filter, any other action is the connectivity broadcast.
                    listener.onConnectivityChanged(available, type);
                }
            }
        }, filter);
    }
}
