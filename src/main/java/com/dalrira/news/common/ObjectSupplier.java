/*
 * Hands out a value of T on demand through one method.
 */
package com.dalrira.news.common;

public interface ObjectSupplier<T> {

    T get();
}
