/*
 * Declares the Retrofit endpoints used by the ad code: a GET that fetches DSP ads, a form POST for
 * cached ads, and report calls for opens, shows and expired cache entries. Relative paths resolve
 * against the base url given to the Retrofit builder, while the @Url methods send to whatever full
 * address the caller supplies.
 */
package com.dalrira.news.feed.toutiaoad;

import com.dalrira.news.feed.toutiaoad.bean.Result;
import com.dalrira.news.feed.toutiaoad.bean.v2.ToutiaoAdResp;
import com.dalrira.news.feed.toutiaoad.bean.v2.ToutiaoCacheAdResp;
import com.dalrira.news.feed.toutiaoad.helper.NoBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ToutiaoApi {

	/**
	 * Each parameter becomes a query string entry, and lat and lng are sent as numbers.
	 */
	@GET("admethod/appad")
	Call<ToutiaoAdResp> fetchAds(@Query("pgtype") String pagetype,
								 @Query("newstype") String newstype,
								 @Query("url") String url,
								 @Query("pgnum") int pagenum,
								 @Query("position") String position,
								 @Query("lat") double lat,
								 @Query("lng") double lng,
								 @Query("param") String param);

	/**
	 * The whole request is one url-encoded form field holding a JSON string.
	 */
	@FormUrlEncoded
	@POST("union/api")
	Call<ToutiaoCacheAdResp> fetchCacheAds(@Field("paramjson") String paramJson);

	/**
	 * Sends a GET to a caller-given address with the report values as query parameters; the reply
	 * is parsed as Result.
	 */
	@GET
	Call<Result> reportGetUrl(@Url String url,
							  @Query("softtype") String softType,
							  @Query("softname") String softName,
							  @Query("fr_url") String fr_url,
							  @Query("gg_url") String gg_url,
							  @Query("gg_id") String gg_id,
							  @Query("ime") String ime,
							  @Query("appqid") String appqid,
							  @Query("apptypeid") String appapptypeid,
							  @Query("ver") String ver,
							  @Query("os") String os,
							  @Query("ttaccid") String ttaccid,
							  @Query("appver") String appver,
							  @Query("deviceid") String deviceid,
							  @Query("pgtype") String pgtype,
							  @Query("adpgnum") int adpgnum,
							  @Query("adidx") String adidx);

	/**
	 * Requests an address only for its effect; the NoBody result is handled by the custom
	 * converter registered before Gson.
	 */
	@GET
	Call<NoBody> pingUrl(@Url String url);

	/**
	 * Carries the same kind of report as reportGetUrl, but as form fields in a POST, and here the
	 * coordinates are strings.
	 */
	@FormUrlEncoded
	@POST
	Call<Result> reportClientUrl(@Url String url,
								 @Field("softtype") String softType,
								 @Field("softname") String softName,
								 @Field("position") String position,
								 @Field("adv_id") String adv_id,
								 @Field("imei") String imei,
								 @Field("qid") String qid,
								 @Field("typeid") String typeid,
								 @Field("ver") String ver,
								 @Field("ttaccid") String ttaccid,
								 @Field("deviceid") String deviceid,
								 @Field("os") String os,
								 @Field("newstype") String newstype,
								 @Field("from") String from,
								 @Field("to") String to,
								 @Field("idx") String idx,
								 @Field("pgnum") int pgnum,
								 @Field("refer") String refer,
								 @Field("reporturl") String reporturl,
								 @Field("reqtype") int reqtype,
								 @Field("lat") String lat,
								 @Field("lng") String lng,
								 @Field("coordtime") String coordtime,
								 @Field("useragent") String useragent,
								 @Field("isclientreport") int isclientreport);

	/**
	 * Posts an expired cached ad to union/overtime with the ad and device fields, plus the current
	 * cache count and a type.
	 */
	@FormUrlEncoded
	@POST("union/overtime")
	Call<Result> reportOvertime(@Field("qid") String qid,
								@Field("slotid") String slotid,
								@Field("advid") String advid,
								@Field("imei") String imei,
								@Field("deviceid") String deviceid,
								@Field("mac") String mac,
								@Field("os") String os,
								@Field("ver") String ver,
								@Field("appver") String appver,
								@Field("typeid") String typeid,
								@Field("softtype") String softtype,
								@Field("softname") String softname,
								@Field("ttaccid") String ttaccid,
								@Field("pgnum") int pgnum,
								@Field("idx") String idx,
								@Field("currentcache") int currentcache,
								@Field("type") int type,
								@Field("adsource") String adsource,
								@Field("position") String position);
}
