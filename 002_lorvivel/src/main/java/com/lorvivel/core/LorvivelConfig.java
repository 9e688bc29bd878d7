package com.lorvivel.core;

/**
 * Settings of the 002 data collection that ServiceScheduler runs with (initialize). Intervals are
 * in milliseconds.
 */
public class LorvivelConfig {
    public String appName;
    /** Push channel; null or empty means ServiceScheduler's default. */
    public String weaveChannel;
    public boolean servicesDisabled = false;
    public boolean skipRegistration = false;
    public boolean wifiScanEnabled = true;
    public boolean bleScanEnabled = true;
    public long locationUpdateInterval = 300000L;
    public long activityUpdateInterval = 60000L;
    public long activityDetectionInterval = 60000L;
    public long bleScanIntervalMillis = 900000L;
    /** Delay of the first data-collection watchdog alarm after the services start. */
    public long watchdogDelayMillis = 600000L;
    /** Length of the window in which LocationWatchdog expects a location after an activity. */
    public long watchdogWindow = 600000L;
    /** How old the oldest stored location must be before the locations are synced. */
    public long minimumDataAgeMillis = 0L;
}
