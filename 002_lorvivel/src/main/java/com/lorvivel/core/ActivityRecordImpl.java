package com.lorvivel.core;

import java.util.List;

/**
 * Values are fixed at construction; there are no public setters.
 */
public class ActivityRecordImpl implements ActivityRecord2{
    private String type;
    private int confidence;
    private long timestamp;
    private List<SubActivity> subActivities;

    public String getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }

    public long getTimestamp() {
        return timestamp;
    }

    private void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public List<SubActivity> getSubActivities() {
        return subActivities;
    }

    /**
     * Leaves confidence and timestamp at 0 and the sub-activity list null.
     */
    public ActivityRecordImpl(String type) {
        this.type = type;
    }

    public ActivityRecordImpl(long timestamp, String type, int confidence, List<SubActivity> subActivities) {
        this.timestamp = timestamp;
        this.type = type;
        this.confidence = confidence;
        this.subActivities = subActivities;
    }

    /**
     * Placeholder record of type "EMPTY" at the given time, with confidence 0 and a null
     * sub-activity list.
     */
    public final static ActivityRecordImpl createEmpty(long timestamp) {
        ActivityRecordImpl r = new ActivityRecordImpl("EMPTY");
        r.setTimestamp(timestamp);
        return r;
    }
}
