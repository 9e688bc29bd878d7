package com.lorvivel.resources.sensors;

/**
 * The sensors whose state the SDK reports to the host app; the ordinal travels as the sensor id
 * (extra com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO).
 */
public enum SensorType {
    wifi,
    network,
    location,
    bluetooth
}
