package com.lorvivel.command;

import java.util.Map;

/**
 * Plain data holder with public fields; attributes stays null until assigned.
 */
public class Event {
    public String eventType;

    public String label;
    public String source;

    public long timestamp;
    public double amount;
    public Map<String,Object> attributes;
}
