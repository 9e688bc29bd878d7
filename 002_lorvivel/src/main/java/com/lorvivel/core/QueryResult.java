package com.lorvivel.core;

import java.util.List;

/**
 * Items and timestamp stay null and 0 until the setters are called.
 */
public class QueryResult<T> {
    private List<T> items;
    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }
}
