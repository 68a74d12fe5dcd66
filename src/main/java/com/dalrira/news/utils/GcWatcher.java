package com.dalrira.news.utils;

/**
 * Debug aid: logs each garbage collection while started. A sentinel object logs when it is
 * finalized and leaves a new sentinel behind for the next collection.
 */
public class GcWatcher {

    private static volatile boolean running;

    public static void start() {
        if (!running) {
            running = true;
            new GcWatcher();
        }
    }

    public static void destroy() {
        running = false;
    }

    @Override
    protected void finalize() throws Throwable {
        if (running) {
            Logger.logDebugWithTag("GcWatcher", "gc, free memory = %d KB", Runtime.getRuntime().freeMemory() / 1024);
            new GcWatcher();
        }
    }
}
