/*
 * Retrofit endpoints for the first headline feed. loadRefreshPage asks for the newest page of a
 * type using endkey. loadNextPage continues after a startkey and asks for num items.
 */
package com.dalrira.news.feed.toutiao;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

interface ToutiaoApi {

    @GET("/jsonnew/refresh")
    @Headers("Content-Type:application/json")
    Call<ToutiaoNews> loadRefreshPage(@Query("type") String type, @Query("endkey") String endKey, @Query("qid") String qid);

    @GET("/jsonnew/next")
    @Headers("Content-Type:application/json")
    Call<ToutiaoNews> loadNextPage(@Query("type") String type, @Query("startkey") String startKey, @Query("num") int num, @Query("qid") String qid);
}
