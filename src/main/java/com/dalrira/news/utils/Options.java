/*
 * Fallback helpers that pick the first usable value from their arguments, treating null, or for
 * strings also empty, as unusable.
 */
package com.dalrira.news.utils;

import android.text.TextUtils;

import com.dalrira.news.annotation.KeepSource;

@KeepSource
public class Options {
    
    public interface Supplier<T>{
        T get();
    }
    
    public static <T extends Object> T opt(T v1,T v2) {
        return v1 != null ? v1 : v2;
    }
    
    public static <T extends Object> T opt(T v1,T v2,T v3) {
        if (v1 != null) return v1;
        if (v2 != null) return v2;
        return v3;
    }
    
    /**
     * Returns the last argument only when no argument is null: optLast(a, b, c) gives c, while
     * optLast(a, null, c) gives null, because the loop returns before the last index sets object.
     */
    public static <T> T optLast(Object ...o2) {
        if (o2 == null || o2.length == 0) {
            return null;
        }
        Object object = null;
        for (int i = 0; i < o2.length; i++) {
            if (o2[i] == null) {
                return (T)object;
            }
            if ((i == o2.length - 1)) {
                object = o2[i];
            }
        }
        return (T)object;
    }
    
    /**
     * Empty counts like null here: optString("", "x", "y") gives x. When s1 and s2 are both empty,
     * s3 is returned as it is, even if it is empty.
     */
    public static String optString(String s1,String s2,String s3) {
        String str = null;
        if (TextUtils.isEmpty(s1)) {
            if (!(TextUtils.isEmpty(s2))) {
                str = s2;
            } else {
                str = s3;
            }
        } else {
            str = s1;
        }
        return  str;
    }
    
    public static String optString(String v1,String v2) {
        if (!TextUtils.isEmpty(v1)) return v1;
        return v2;
    }
    
    /**
     * The supplier is called only when condition is true and the supplier is non-null, so its
     * value is computed lazily; otherwise o1 is returned.
     */
    public static <T> T conditionOpt(boolean condition,T o1,Supplier<T> o2) {
        return condition&&(o2!=null)?o2.get():o1;
    }
    
}
