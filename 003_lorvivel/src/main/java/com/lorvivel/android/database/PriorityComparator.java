package com.lorvivel.android.database;

import com.lorvivel.android.object.DeviceLabel;

import java.util.Comparator;

/**
 * Orders labels by descending priority.
 */
class PriorityComparator implements Comparator<DeviceLabel> {
    public int comparePriority(DeviceLabel label, DeviceLabel label2) {
        // Priorities 5 and 2 give 2 - 5 = -3, so the label with priority 5 sorts first.
        return label2.priority - label.priority;
    }

    @Override
    public int compare(DeviceLabel label, DeviceLabel label2) {
        return comparePriority(label, label2);
    }
}
