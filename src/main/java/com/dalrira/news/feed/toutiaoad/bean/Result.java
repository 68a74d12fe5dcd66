package com.dalrira.news.feed.toutiaoad.bean;

/**
 * The answer of a report call: status 1 is success.
 */
public class Result {
    private int status;

    public int getStatus() {
        return status;
    }
}
