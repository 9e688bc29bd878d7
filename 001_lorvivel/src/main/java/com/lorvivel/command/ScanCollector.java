package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.android.utils.Logger;

/**
 * Data collection class for visible accesspoints
 */
public abstract class ScanCollector  extends BaseCollector {

    protected Context context;

    protected ScanCollector(Context context) {
        this.context = context;
    }

    /**
     * Measure wifi and/or ble networks visible
     */
    public abstract boolean startScan(boolean alertCallback);

    /**
     * Final so subclasses cannot skip the base handling or this log line.
     */
    @Override
    public final void onFinished() {
        super.onFinished();
        Logger.log(context, Logger.Level.VERBOSE, Logger.Category.DATA, Logger.Type.SCAN, "ScanCollector", "onDataCollected",
                "Scan completed successfully");
    }

    @Override
    public final void onError(int i, String s) {
        super.onError(i, s);
        Logger.log(context, Logger.Level.ERROR, Logger.Category.DATA, Logger.Type.SCAN, "ScanCollector", "onDataCollectionFailed", "code: " + i + " error: " + s);
    }
}
