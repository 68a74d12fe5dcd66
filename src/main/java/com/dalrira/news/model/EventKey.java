package com.dalrira.news.model;

import android.text.TextUtils;

/**
 * One tab of a news channel: the channel key, the scenario (category id sent to the server)
 * and the content id (the tab title, may be null).
 */
public class EventKey {

    private String key;
    private String scenario;
    private String contentId;

    public EventKey(String key, String scenario, String contentId) {
        this.key = key;
        this.scenario = scenario;
        this.contentId = contentId;
    }

    /**
     * The cache key of this tab, unique per tab: "channel_scenario".
     */
    public String getKey() {
        return key + "_" + scenario;
    }

    public String getScenario() {
        return scenario;
    }

    public String getContentId() {
        return contentId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EventKey)) {
            return false;
        }
        EventKey other = (EventKey) o;
        return TextUtils.equals(key, other.key) && TextUtils.equals(scenario, other.scenario)
                && TextUtils.equals(contentId, other.contentId);
    }

    @Override
    public int hashCode() {
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (scenario != null ? scenario.hashCode() : 0);
        result = 31 * result + (contentId != null ? contentId.hashCode() : 0);
        return result;
    }
}
