package com.milatro.common.event;

import java.util.HashMap;

/**
 * One broadcast of EventManager: a tag (an EventNotify value) and its payload, keyed by the
 * EventConstants names.
 */
public class Event {
    public final String tag;
    /**
     * Public and mutable, so any receiver of the event can read or change the payload.
     */
    public final HashMap<String, Object> data = new HashMap<>();

    public Event(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void put(String key, Object value) {
        data.put(key, value);
    }
}
