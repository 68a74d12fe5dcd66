/*
 * Declares two Retrofit form POST calls whose responses are parsed as ZhiziNews: one fetches a
 * uid, the other an info list. Both take a shared parameter map, such as the one
 * ZhiziRequestParams.getParams returns. Every field is marked encoded, so Retrofit sends the
 * values as given without URL-encoding them again. The list call adds its scenario, type, paging
 * and mode values as separate form fields.
 */
package com.dalrira.news.feed.zhizi;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import java.util.Map;

interface ZhiziApi {

    @FormUrlEncoded
    @POST("gate/getuid")
    Call<ZhiziNews> fetchUid(@FieldMap(encoded = true) Map<String, String> params);

    @FormUrlEncoded
    @POST("gate/info/list")
    Call<ZhiziNews> fetchInfoList(@FieldMap(encoded = true) Map<String, String> params,
                                  @Field(encoded = true, value = "scenario") String scenario,
                                  @Field(encoded = true, value = "content_type") String contentType,
                                  @Field(encoded = true, value = "display") String display,
                                  @Field(encoded = true, value = "link_type") String linkType,
                                  @Field(encoded = true, value = "operation") int operation,
                                  @Field(encoded = true, value = "count") int count,
                                  @Field(encoded = true, value = "mode") int mode);
}
