/*
 * Times a named step on the elapsed-realtime clock, which wall-clock changes don't move; stop logs
 * the milliseconds since the latest start.
 */
package com.dalrira.news.utils;

import android.os.SystemClock;

/**
 * Logs how long a step took: start(name) ... stop().
 */
public class TraceTimer {

    private String name;
    private long startTime;

    public static TraceTimer newTracer() {
        return new TraceTimer();
    }

    public void start(String name) {
        this.name = name;
        this.startTime = SystemClock.elapsedRealtime();
    }

    public void stop() {
        // Without a prior start, startTime is 0, so this logs the time since boot under a null
        // name.
        Logger.logDebugWithTag("TraceTimer", "%s took %d ms", name, SystemClock.elapsedRealtime() - startTime);
    }
}
