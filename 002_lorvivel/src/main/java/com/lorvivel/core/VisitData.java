package com.lorvivel.core;

/**
 * One visit sample: its time (seconds), whether it was taken in a place, and whether it is empty
 * (carries no activity).
 */
public class VisitData {
    private final long timestamp;
    private final boolean inPlace;
    private final boolean empty;

    public VisitData(long timestamp, boolean inPlace, boolean empty) {
        this.timestamp = timestamp;
        this.inPlace = inPlace;
        this.empty = empty;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isInPlace() {
        return inPlace;
    }

    public boolean isEmpty() {
        return empty;
    }
}
