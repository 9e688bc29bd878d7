/*
 * Base for providers that hand start and stop to a collector placed in a field by subclasses, then
 * record the new state in the active flag.
 */
package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.core.data.providers.DataProvider;

public abstract class DelegatingDataProvider extends DataProvider {
    protected BaseCollector collector;

    public DelegatingDataProvider(Context context, DataProvider.DataType type) {
        super(type);
        this.context = context;
    }

    @Override
    public final void start() {
        // A null collector is skipped, but active is still set.
        if (collector != null) {
            collector.start2();
        }

        this.active = true;
    }

    @Override
    public final void stop() {
        if (collector != null) {
            collector.stop2();
        }

        this.active = false;
    }
}
