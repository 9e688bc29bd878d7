package com.lorvivel.command;

import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.core.data.providers.DataProvider;

import java.util.EnumMap;
import java.util.Map;

/**
 * The data providers, one per data type. Registering a provider stops the one registered for its
 * type before (so a type never has two providers collecting at once) and starts the new one;
 * stopAll then stops the registered providers that did not start, which stay registered.
 * Everything that reads or changes the registry holds providersLock.
 */
public final class DataProviderRegistry {

    public static final Object providersLock = new Object();
    private static DataProviderRegistry instance;

    public final Map<DataProvider.DataType, DataProvider> providers = new EnumMap<>(DataProvider.DataType.class);

    public static DataProviderRegistry getInstance() {
        synchronized (providersLock) {
            if (instance == null) {
                instance = new DataProviderRegistry();
            }
            return instance;
        }
    }

    public static void register(DataProvider provider) {
        synchronized (providersLock) {
            DataProviderRegistry registry = getInstance();
            DataProvider previous = registry.providers.put(provider.getDataType(), provider);
            if (previous != null && previous != provider) {
                previous.stop();
            }
            provider.start();
        }
    }

    public final void registerAll(DataProvider... dataProviders) {
        for (DataProvider provider : dataProviders) {
            register(provider);
        }
    }

    /**
     * Stops every registered provider that is not active (its start failed or its run ended),
     * so none is left half started.
     */
    public final void stopAll() {
        synchronized (providersLock) {
            for (DataProvider provider : providers.values()) {
                if (!provider.isActive()) {
                    provider.stop();
                }
            }
        }
    }

    public final DataProvider getProvider(DataProvider.DataType dataType) {
        synchronized (providersLock) {
            return providers.get(dataType);
        }
    }

    /**
     * Asks the provider of the type for a sync and returns its result, or -1 when no provider of
     * that type is registered.
     */
    public final int requestSync(boolean force, DataProvider.DataType dataType, SyncSource syncSource) {
        DataProvider provider = getProvider(dataType);
        if (provider == null) {
            return -1;
        }
        return provider.sync(force, syncSource);
    }
}
