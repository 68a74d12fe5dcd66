/*
 * Holds mutable static settings for the ad client; initApi overwrites appTag and osTag from
 * request extras before it builds the client that reads baseUrl.
 */
package com.dalrira.news.feed.toutiaoad;

public class ToutiaoConfig {
	
	public static String baseUrl = "http://interapi.dftoutiao.com/";
	
	public static String appTag = "360osapp";
	public static String osTag = "360os";
	public static String interstitialAdvTag = "360OSILISTADV";
	public static String listAdvTag = "360OSALISTADV";

	public static String sourceName = "toutiao";
	public static String sdkName = "360sdk";
	public static String sdkVersion = "1.2.6";
}
