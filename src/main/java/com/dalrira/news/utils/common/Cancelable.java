package com.dalrira.news.utils.common;

/**
 * @description: interface of cancel something
 */
public interface Cancelable {

    /**
     * get the tag of cancel target
     */
    String getTag();

    /**
     * cancel the target
     */
    void cancel();
}
