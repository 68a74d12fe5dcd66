/*
 * Holds the default and overseas base URL lists that AppConfig chooses between.
 */
package com.dalrira.news.api;

public interface ApiUrls {
    static final String[] DEFAULT_URLS = new String[]{"https://api.news.example"};
    static final String[] ABROAD_URLS = new String[]{"https://api-en.news.example"};
}
