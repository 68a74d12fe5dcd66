package com.dalrira.news.common;

/**
 * The dialog factory that NewsRequest carries; the SDK calls none of its members.
 */
public abstract class DialogFactory {

}
