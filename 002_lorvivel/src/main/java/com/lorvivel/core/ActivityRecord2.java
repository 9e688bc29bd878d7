package com.lorvivel.core;

import java.util.List;

/**
 * An activity record is itself a SubActivity, plus a timestamp and nested sub-activities.
 */
public interface ActivityRecord2 extends SubActivity {
    public long getTimestamp();
    public List<SubActivity> getSubActivities();
}
