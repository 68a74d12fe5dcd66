/*
 * Holds one lazily created instance per Singleton object; get is synchronized, so create runs once
 * unless it returns null.
 */
package com.dalrira.news.utils;

/**
 * A lazily created single instance.
 */
public abstract class Singleton<T> {

    private T instance;

    protected abstract T create();

    public final synchronized T get() {
        if (instance == null) {
            instance = create();
        }
        return instance;
    }
}
