/*
 * Builds one behaviour event through chained setters that each return this. Only the three
 * transient values have getters, because the rest are read by Gson when the event is stored.
 */
package com.dalrira.news.feed.zhizi.event;

/**
 * One zhizi behaviour event: "1" dwell, "2" show, "3" click. It is stored and sent as Gson JSON;
 * immediately, checkCache and startTime only steer the sending and are not sent.
 */
public class Event {
    private String eventId;
    private String scenario;
    private String eventTime;
    private String dwelltime;
    private String contentId;
    private String clickType;
    private String cpack;
    /**
     * serverTime stays a number in the JSON and is 0 when never set, since a long cannot be null.
     */
    private long serverTime;
    /**
     * Primitive defaults apply until set: an event built without setImmediately is not immediate,
     * and its startTime is 0.
     */
    private transient boolean immediately;
    private transient boolean checkCache;
    private transient long startTime;

    public Event setEventId(String eventId) {
        this.eventId = eventId;
        return this;
    }

    public Event setImmediately(boolean immediately) {
        this.immediately = immediately;
        return this;
    }

    public boolean isImmediately() {
        return immediately;
    }

    public Event setScenario(String scenario) {
        this.scenario = scenario;
        return this;
    }

    public Event setCheckCache(boolean checkCache) {
        this.checkCache = checkCache;
        return this;
    }

    public boolean isCheckCache() {
        return checkCache;
    }

    public Event setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * String.valueOf turns 1500 into "1500", so eventTime is written to the JSON as a quoted
     * string whichever setter is used.
     */
    public Event setEventTimeLong(long eventTime) {
        return setEventTime(String.valueOf(eventTime));
    }

    public Event setEventTime(String eventTime) {
        this.eventTime = eventTime;
        return this;
    }

    public Event setDwelltime(String dwelltime) {
        this.dwelltime = dwelltime;
        return this;
    }

    public Event setContentId(String contentId) {
        this.contentId = contentId;
        return this;
    }

    public Event setClickType(String clickType) {
        this.clickType = clickType;
        return this;
    }

    public Event setCpack(String cpack) {
        this.cpack = cpack;
        return this;
    }

    public Event setServerTime(long serverTime) {
        this.serverTime = serverTime;
        return this;
    }
}
