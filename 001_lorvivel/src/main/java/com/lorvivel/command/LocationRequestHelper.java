package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.core.data.providers.DataProvider;

public final class LocationRequestHelper {
    /**
     * Handles the location request and registers a location provider if none is active.
     */
    public static void ensureLocationEnabled(Context context) {
        StateAlertManager sam = StateAlertManager.getInstance();
        boolean handled = sam.handleLocationRequest(context);

        // Providers are touched only when the alert manager reports the request as handled.
        if (handled) {
            DataProviderRegistry registry = DataProviderRegistry.getInstance();
            DataProvider locator = registry.providers.get(DataProvider.DataType.LOCATION);
            // A provider that is not registered counts as inactive.
            boolean active = locator != null ? locator.isActive() : false;
            if (!active) {
                // the location provider needs to be registered
                locator = new ActivityDataProvider(context, DataProvider.DataType.LOCATION);
                // stopAll is called right after the new provider is registered.
                registry.register(locator);
                registry.stopAll();
            }
        }
    }
}
