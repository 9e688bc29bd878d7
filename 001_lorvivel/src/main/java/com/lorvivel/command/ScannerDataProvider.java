/*
 * Activity provider that starts and stops a GoogleActivityCollector through its delegating base;
 * its sync starts nothing and returns -1.
 */
package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.android.consts.Consts.SyncSource;

public final class ScannerDataProvider extends DelegatingDataProvider {
    public ScannerDataProvider(Context context, DataProvider.DataType type) {
        super(context, type);
        this.collector = new GoogleActivityCollector(context);
    }

    @Override
    public final int sync(boolean userInitiated, SyncSource syncSource) {
        return -1;
    }
}
