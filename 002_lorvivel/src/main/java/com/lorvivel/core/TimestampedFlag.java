/*
 * Pairs a boolean flag with the long timestamp given at construction; both fields are public and
 * can be changed.
 */
package com.lorvivel.core;

public class TimestampedFlag {
    public boolean enabled = false;
    public long timestamp;

    public TimestampedFlag(long timestamp, boolean enabled) {
        this.enabled = enabled;
        this.timestamp = timestamp;
    }
}
