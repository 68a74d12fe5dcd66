package com.dalrira.news.utils;

import android.os.Handler;
import android.os.Looper;

public class ThreadHandler {

    private static Handler uiHandler;

    /**
     * Posts r to the main thread, also when called from it.
     */
    public static synchronized void runOnUiThread(Runnable r) {
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        uiHandler.post(r);
    }
}
