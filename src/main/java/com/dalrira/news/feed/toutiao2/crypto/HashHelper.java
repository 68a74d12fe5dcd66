package com.dalrira.news.feed.toutiao2.crypto;

import com.dalrira.news.utils.CodecUtils;

/**
 * The digest that turns the decoded key material into the newspool key: MD5, as lowercase hex.
 */
public class HashHelper {
    public static String hash(String text) {
        return CodecUtils.MD5(text);
    }
}
