/*
 * Sorting helper over Label priorities, with compare delegating to compareByPriority.
 */
package com.lorvivel.core;

import com.lorvivel.android.object.Label;

import java.util.Comparator;

// Orders labels by descending priority
class LabelPriorityComparator implements Comparator<Label> {

    public int compareByPriority(Label label, Label other) {
        // Subtracts this label's priority from the other's: priorities 5 and 2 give -3, so 5 comes
        // first.
        return other.priority - label.priority;
    }

    @Override
    public int compare(Label label, Label other) {
        return compareByPriority(label, other);
    }
}
