package com.dalrira.news.feed.toutiaoad.bean.v2;

/**
 * One slot of a list answer; adtype "union" is filled from the cached union ads.
 */
public class FillidxBean {
    private String adtype;

    public String getAdtype() {
        return adtype;
    }
}
