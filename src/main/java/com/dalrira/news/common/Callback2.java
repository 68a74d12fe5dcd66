package com.dalrira.news.common;

/**
 * A single-method callback that carries no result, only a completion signal.
 */
public interface Callback2 {
    /**
     * Called when the callback is notified.
     */
    public void onComplete();
}
