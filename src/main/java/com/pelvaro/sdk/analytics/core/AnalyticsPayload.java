/*
 * Gson-mapped model of an analytics request: client and user ids, a list of events and a two-level
 * map of user properties, with JSON names set by the SerializedName annotations. The client and
 * user ids only have setters, so they can be written here but not read back. Every setter stores
 * the given reference directly, so later changes to a passed list or map show up in the payload.
 */
package com.pelvaro.sdk.analytics.core;

import java.util.List;
import java.util.Map;

/** Analytics payload model class
 *
 * @hide
 */
public class AnalyticsPayload {
    @com.google.gson.annotations.SerializedName("client_id")
    private String clientId;
    @com.google.gson.annotations.SerializedName("user_id")
    private String userId;
    @com.google.gson.annotations.SerializedName("events")
    private List<EventItem> events;
    @com.google.gson.annotations.SerializedName("user_properties")
    private Map<String, Map<String, String>> userProperties;

    /**
     * A non-static inner class, so each instance must be created through an enclosing payload, for
     * example payload.new EventItem().
     */
    public class EventItem {
        @com.google.gson.annotations.SerializedName("name")
        private String name;
        @com.google.gson.annotations.SerializedName("params")
        private Map<String, String> params;

        public String getName() {
            return name;
        }

        public void setName(String eventName) {
            this.name = eventName;
        }

        public void setParams(Map<String, String> params) {
            this.params = params;
        }

        public Map<String, String> getParams() {
            return params;
        }
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setEvents(List<AnalyticsPayload.EventItem> events) {
        this.events = events;
    }

    public void setUserProperties(Map<String, Map<String, String>> userProperties) {
        this.userProperties = userProperties;
    }

    public List<AnalyticsPayload.EventItem> getEvents() {
        return events;
    }

    public Map<String, Map<String, String>> getUserProperties() {
        return userProperties;
    }
}
