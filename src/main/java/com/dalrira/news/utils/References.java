/*
 * Dereferences a possibly null Reference, giving null for a null reference or a cleared one.
 */
package com.dalrira.news.utils;

import java.lang.ref.Reference;

public class References {

    public static <T> T get(Reference<T> ref) {
        return ref == null ? null : ref.get();
    }
}
