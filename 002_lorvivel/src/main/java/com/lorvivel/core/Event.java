package com.lorvivel.core;

import java.util.Map;

/**
 * Nothing in this class assigns label, so getLabel returns null.
 */
public class Event {
    private Map<String, Object> properties;
    private long timestamp;
    private String label;
    private String name;
    private double value;
    private String category;

    public long getTimestamp() {
        return timestamp;
    }
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public double getValue() {
        return value;
    }
    public void setValue(double value) {
        this.value = value;
    }

    public String getCategory() {
        return category;
    }
    public void setCategory(String category) {
        this.category = category;
    }

    public String getLabel() {
        return label;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
    /**
     * The given map itself is stored, so later changes by the caller show through.
     */
    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }
}
