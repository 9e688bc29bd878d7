/*
 * Location provider whose start and stop go through the delegating base to a
 * GoogleLocationCollector. Its sync asks that collector for an immediate location, passing the
 * user flag and sync source, and returns 0.
 */
package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.android.consts.Consts.SyncSource;

public final class ActivityDataProvider extends DelegatingDataProvider {

    public ActivityDataProvider(Context context, DataProvider.DataType type) {
        super(context, type);
        this.collector = new GoogleLocationCollector(context);
    }

    @Override
    public final int sync(boolean userInitiated, SyncSource syncSource) {
        ((GoogleLocationCollector)this.collector).requestImmediateLocation(userInitiated, syncSource);
        return 0;
    }
}
