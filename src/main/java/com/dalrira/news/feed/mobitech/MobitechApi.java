package com.dalrira.news.feed.mobitech;

import com.dalrira.retrofit2.Call;
import com.dalrira.retrofit2.http.GET;
import com.dalrira.retrofit2.http.Path;
import com.dalrira.retrofit2.http.Query;

interface MobitechApi {
    /**
     * The app key goes into the path and the other arguments go into the query string. The boolean
     * is sent as true or false.
     */
    @GET("v1.1/{key}/document/get")
    Call<MobitechNews> fetchNews(@Path("key") String appKey, @Query("limit") int limit,
                                 @Query("user_id") String uid,
                                 @Query("c") String country,
                                 @Query("is_device_low") boolean isLowDeviceMode);
}
