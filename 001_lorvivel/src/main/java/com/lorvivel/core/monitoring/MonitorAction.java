package com.lorvivel.core.monitoring;

/**
 * What a SystemMonitor record watches: a data collection or a data sync. Stored by name.
 */
public enum MonitorAction {
    DATA_COLLECTION,
    DATA_SYNC
}
