/*
 * Base for providers that each serve one DataType: subclasses supply start, stop and sync, while
 * the base holds the active flag and passes scan callbacks on to an optional delegate listener.
 */
package com.lorvivel.core.data.providers;

import android.content.Context;

import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.command.ScanListener;

public abstract class DataProvider implements ScanListener {
    public boolean active;
    protected DataType dataType;
    public ScanListener delegate;
    public Context context;

    public enum DataType {
        BLUETOOTH,
        WIFI,
        BT_WIFI,
        STEPS,
        LOCATION,
        AR,
        FENCE;
    }

    public abstract void start();

    public abstract void stop();

    public abstract int sync(boolean force, SyncSource syncSource);

    public DataProvider(DataType dataType) {
        this.dataType = dataType;
        // A new provider starts inactive, and nothing in this class sets active to true, so a
        // subclass or caller has to.
        this.active = false;
    }

    public final DataType getDataType() {
        return this.dataType;
    }

    public boolean isActive() {
        return this.active;
    }

    @Override // com.lorvivel.command.ScanListener
    public void onFinished() {
        // With no delegate set, the callback is simply dropped.
        if (this.delegate != null) {
            this.delegate.onFinished();
        }
    }

    @Override // com.lorvivel.command.ScanListener
    public void onError(int i, String str) {
        if (this.delegate != null) {
            this.delegate.onError(i, str);
        }
    }
}
