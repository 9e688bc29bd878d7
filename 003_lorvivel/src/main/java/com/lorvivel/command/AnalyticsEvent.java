package com.lorvivel.command;

/**
 * An event the SDK raises itself, such as the user waking up: its name is the event's source and
 * its code the event type, as the detection engine's events carry them.
 */
public class AnalyticsEvent extends Event {

    public void setEventName(String eventName) {
        this.source = eventName;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setEventCode(String eventCode) {
        this.eventType = eventCode;
    }
}
