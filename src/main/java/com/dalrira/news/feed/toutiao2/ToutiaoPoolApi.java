/*
 * Retrofit endpoints for the second feed. fetchUrl GETs an absolute URL and returns the raw body
 * as a String for the key service. loadPool POSTs a form to newsapi/newspool on the base URL.
 */
package com.dalrira.news.feed.toutiao2;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

import java.util.Map;

/**
 * 头条API
 */

interface ToutiaoPoolApi {

    @GET
    Call<String> fetchUrl(@Url String url);

    @FormUrlEncoded
    @POST("newsapi/newspool")
    Call<ToutiaoNews> loadPool(
            @FieldMap Map<String, String> commonParams,
            @Field("key") String key,
            @Field("type") String category,
            @Field("startkey") String startKey,
            @Field("newkey") String newKey,
            @Field("pgnum") int pgnum,
            @Field("idx") int idx,
            @Field("lat") double lat,
            @Field("lng") double lng);

}
