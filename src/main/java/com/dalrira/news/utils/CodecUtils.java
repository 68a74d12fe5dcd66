package com.dalrira.news.utils;

import com.dalrira.news.d.trial.CryptoUtils;

public class CodecUtils {

    /**
     * @return the lower-case hex MD5 of s, or "" for null or empty
     */
    public static String MD5(String s) {
        return CryptoUtils.md5(s);
    }
}
