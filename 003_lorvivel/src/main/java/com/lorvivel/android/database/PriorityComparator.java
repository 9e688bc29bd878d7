/*
 * Orders labels by descending priority, so the highest priority sorts first.
 */
package com.lorvivel.android.database;

import com.lorvivel.android.object.Label;

import java.util.Comparator;

class PriorityComparator implements Comparator<Label> {
    public int comparePriority(Label label, Label label2) {
        // Priorities 5 and 2 give 2 - 5 = -3, placing the 5 first.
        return label2.priority - label.priority;
    }

    @Override
    public int compare(Label label, Label label2) {
        return comparePriority(label, label2);
    }
}
