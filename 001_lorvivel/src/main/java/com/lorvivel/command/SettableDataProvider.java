/*
 * Base for providers switched by setEnabled; start calls setEnabled(false) unless a subclass
 * overrides start.
 */
package com.lorvivel.command;

import com.lorvivel.core.data.providers.DataProvider;

public abstract class SettableDataProvider extends DataProvider {
    public SettableDataProvider(DataProvider.DataType type) {
        super(type);
    }

    public abstract void setEnabled(boolean enable);

    @Override
    public void start() {
        this.setEnabled(false);
    }
}
