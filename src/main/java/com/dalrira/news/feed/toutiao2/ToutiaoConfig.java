/*
 * Static settings shared by the second feed's classes. ToutiaoNewsFactory2.initApi can overwrite
 * qid and typeId at runtime.
 */
package com.dalrira.news.feed.toutiao2;

class ToutiaoConfig {

    static String baseUrl = "http://360osapi.dftoutiao.com";
    static String keyUrl = "http://360oscode.dftoutiao.com/newskey/code";

    static String partner = "YOUR_PARTNER_KEY";

    static String qid = "YOUR_OS_QID";
    static String typeId = "YOUR_APP_TYPE_ID";

    static String channel = "toutiao";

}
