package com.lorvivel.networkproxy.sync;

/**
 * The kinds of sync the sync engine runs; SyncTaskFactory maps each to its BaseSync task. The name
 * is also the UserSession key of the type's last sync time.
 */
public enum SyncType {
    GENERAL_COMMANDS,
    USER_NODES,
    CHANNELS,
    DEBUG_LOGS,
    USER_ATTRS,
    ENGAGEMENTS,
    SENSORS,
    RAT_LOGS,
    DEVICE_STATE,
    BLE,
    WIFI,
    MONITORING,
    SILENT_PUSH_A_POINTS,
    SILENT_PUSH_LOCATION
}
