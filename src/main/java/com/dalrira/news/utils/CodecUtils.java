package com.dalrira.news.utils;

import java.security.MessageDigest;

public class CodecUtils {

    /**
     * @return the lower-case hex MD5 of the UTF-8 bytes of s, or "" for null
     */
    public static String MD5(String s) {
        if (s == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
