/*
 * Singleton table, built lazily, that maps each PriorityLevel to an integer weight; getEntry looks
 * entries up by level.
 */
package com.lorvivel.gms;

import java.util.ArrayList;

public class BasePriority {

    private static BasePriority mInstance;
    public ArrayList<PriorityEntry> priorities;

    public static BasePriority getInstance() {
        if (mInstance == null) {
            mInstance = new BasePriority();
        }
        return mInstance;
    }

    /**
     * Builds the table on the first lookup, then scans it in order. Every enum value has an entry,
     * so null comes back only for a null level, whose equals test fails against every entry.
     */
    public PriorityEntry getEntry(PriorityLevel level) {
        if (priorities == null) {
            initEntries();
        }

        for (PriorityEntry entry : priorities) {
            if (entry.level.equals(level)) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Weights in scan order: HIGH_ACCURACY 100, BALANCED_POWER_ACCURACY 102, LOW_POWER 104,
     * NO_POWER 105.
     */
    private void initEntries() {
        priorities = new ArrayList<PriorityEntry>();
        priorities.add(new PriorityEntry(PriorityLevel.PRIORITY_HIGH_ACCURACY, 100));
        priorities.add(new PriorityEntry(PriorityLevel.PRIORITY_BALANCED_POWER_ACCURACY, 102));
        priorities.add(new PriorityEntry(PriorityLevel.PRIORITY_LOW_POWER, 104));
        priorities.add(new PriorityEntry(PriorityLevel.PRIORITY_NO_POWER, 105));
    }

    public enum PriorityLevel {

        PRIORITY_HIGH_ACCURACY(),
        PRIORITY_BALANCED_POWER_ACCURACY(),
        PRIORITY_LOW_POWER(),
        PRIORITY_NO_POWER()
    }

    /**
     * A non-static inner class, so entries exist only through a BasePriority instance; getEntry
     * reads level directly from outside the entry.
     */
    public class PriorityEntry {
        private PriorityLevel level;
        private int weight;

        public PriorityEntry(PriorityLevel level, int weight) {
            this.level = level;
            this.weight = weight;
        }

        public int getWeight() {
            return weight;
        }
    }
}
