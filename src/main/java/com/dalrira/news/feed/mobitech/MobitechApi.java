/*
 * Declares the Retrofit endpoint that fetches a page of documents, with the app key as a path
 * segment and limit, user id, country and low-device flag as query parameters.
 */
package com.dalrira.news.feed.mobitech;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface MobitechApi {
    @GET("v1.1/{key}/document/get")
    Call<MobitechNews> fetchNews(@Path("key") String appKey, @Query("limit") int limit,
                                 @Query("user_id") String uid,
                                 @Query("c") String country,
                                 @Query("is_device_low") boolean isLowDeviceMode);
}
