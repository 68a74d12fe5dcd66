package com.dalrira.news.common;

/**
 * Result of an asynchronous request. code: the HTTP status, -2 for a network error, 0 otherwise.
 */
public interface OnRequestListener<T> {

    void onResponse(T response);

    void onFailure(int code, String msg);
}
