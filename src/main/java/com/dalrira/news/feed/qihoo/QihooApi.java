package com.dalrira.news.feed.qihoo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

interface QihooApi {
    /**
     * A refresh leaves start out and gets the newest page; a load-more sends the next key of the
     * category's last page.
     */
    @GET("news/list")
    Call<QihooNews> loadNews(@Query("category") String category, @Query("count") int count,
                             @Query("start") String start);
}
