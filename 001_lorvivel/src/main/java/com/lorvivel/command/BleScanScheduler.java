package com.lorvivel.command;

import android.app.PendingIntent;

/**
 * Holds a shared instance, a monitor and a scan PendingIntent, and has no behaviour of its own.
 */
public final class BleScanScheduler {
    public static BleScanScheduler instance;
    public WifiScanner monitor;
    public PendingIntent scanIntent;
}
