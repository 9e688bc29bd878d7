/*
 * Settable provider base holding the ScanCollector that scan providers create and drive.
 */
package com.lorvivel.command;

import com.lorvivel.core.data.providers.DataProvider;

public abstract class ScanProviderBase extends SettableDataProvider {

    protected ScanCollector collector;

    protected ScanProviderBase(DataProvider.DataType type) {
        super(type);
    }
}
