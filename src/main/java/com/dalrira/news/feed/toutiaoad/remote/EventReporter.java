/*
 * Tracking callbacks for ad open, show and overtime events on a feed item.
 */
package com.dalrira.news.feed.toutiaoad.remote;

import com.dalrira.news.model.FeedData;

public interface EventReporter {

    void reportOpen(FeedData feedData);

    void reportShow(FeedData feedData);

    void reportOvertime(FeedData feedData);

}
