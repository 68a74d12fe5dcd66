package com.dalrira.news.sdk.report;

/**
 * Extra data that may go with an event; no caller passes any.
 */
public class EventExtra {
}
