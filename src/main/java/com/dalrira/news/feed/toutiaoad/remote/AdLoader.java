/*
 * Contract for fetching ads asynchronously, delivering the result through a Retrofit callback.
 */
package com.dalrira.news.feed.toutiaoad.remote;

import retrofit2.Callback;

public interface AdLoader<T> {
    void load(Callback<T> callback);
}
