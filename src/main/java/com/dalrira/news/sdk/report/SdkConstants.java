/*
 * Holds one constant, EMPTY, whose value is null rather than an empty string.
 */
package com.dalrira.news.sdk.report;

public final class SdkConstants {

    // 值为 null
    public static final String EMPTY = null;

}
