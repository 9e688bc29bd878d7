package com.lorvivel.core;

import java.util.Map;

public class EventFactory {
    /**
     * Label, value and category keep their defaults. The params map is stored as given.
     */
    public static Event createEvent(long timestamp, String name, Map<String, Object> params) {
        Event event = new Event();
        event.setName(name);
        event.setTimestamp(timestamp);
        event.setProperties(params);
        return event;
    }
}
