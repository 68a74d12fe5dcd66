package com.dalrira.news.feed.toutiao2.crypto;

import java.security.MessageDigest;

/**
 * The digest that turns the decoded key material into the newspool key: MD5, as lowercase hex.
 */
public class HashHelper {
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
