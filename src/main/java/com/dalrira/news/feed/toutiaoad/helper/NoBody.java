package com.dalrira.news.feed.toutiaoad.helper;

/**
 * Marks a call whose answer is not read; NoBodyConverterFactory turns any body into null.
 */
public class NoBody {
}
