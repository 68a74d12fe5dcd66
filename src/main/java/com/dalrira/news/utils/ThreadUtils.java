/*
 * Starts a new thread running the given task and returns it.
 */
package com.dalrira.news.utils;

public class ThreadUtils {

    public static Thread startThread(Runnable r) {
        Thread t = new Thread(r);
        t.start();
        return t;
    }

}
