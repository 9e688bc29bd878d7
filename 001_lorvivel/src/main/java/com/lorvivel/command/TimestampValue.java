/*
 * Wraps a timestamp. Every instance built by the constructor has timestampSet true.
 */
package com.lorvivel.command;

public final class TimestampValue
{
    public long timestamp;
    public boolean timestampSet;
    
    public TimestampValue(final long timestamp) {
        this.timestampSet = false;
        this.timestampSet = true;
        this.timestamp = timestamp;
    }
}
