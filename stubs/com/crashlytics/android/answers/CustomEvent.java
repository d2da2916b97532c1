// Stand-in for the old Fabric Answers CustomEvent (com.crashlytics.android.answers): an event name with its
// attributes. Used by HandleFabricEvents.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {
    private final String name;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public CustomEvent(String name) {
        if (name == null) {
            throw new NullPointerException("eventName must not be null");
        }
        this.name = name;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return name + attributes;
    }
}
