/*
 * Visible access point provider that listens to a VisibleApScanner and starts a scan on sync or
 * setEnabled. It drops its active flag when the scan finishes, fails or is stopped.
 */
package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.android.consts.Consts.SyncSource;

public final class VisibleApDataProvider extends ScanProviderBase {

    public VisibleApDataProvider(Context context, DataProvider.DataType type) {
        super(type);
        this.context = context;
        this.collector = new VisibleApScanner(context);
        this.collector.setListener (this);
    }

    public VisibleApDataProvider(Context context, DataProvider.DataType type, ScanListener delegate) {
        this(context, type);
        this.delegate = delegate;
    }

    @Override
    public final void setEnabled(boolean enable) {
        // The inherited start passes false here while sync passes true; active holds the scanner's
        // start result.
        this.active = collector.startScan(enable);
    }

    @Override
    public final void stop() {
        // Stopping the scanner also reports an error to its listener, which is this provider, so
        // onError runs too.
        this.collector.stop2();
        this.active = false;
    }

    @Override
    public final void onFinished() {
        super.onFinished();
        this.active = false;
    }

    @Override
    public final void onError(int error, String description) {
        super.onError(error, description);
        this.active = false;
    }

    @Override
    public final int sync(final boolean userInitiated, final SyncSource syncSource) {
        setEnabled(true);
        return 0;
    }
}
