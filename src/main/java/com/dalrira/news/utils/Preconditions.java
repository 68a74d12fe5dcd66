package com.dalrira.news.utils;

public class Preconditions {

    public static <T> T assertNotNull(T obj) {
        return assertNotNull(null, obj);
    }

    /**
     * @throws NullPointerException with message when obj is null
     */
    public static <T> T assertNotNull(String message, T obj) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
        return obj;
    }

    /**
     * @return true when obj is not null
     */
    public static boolean checkNotNull(Object obj) {
        return obj != null;
    }
}
