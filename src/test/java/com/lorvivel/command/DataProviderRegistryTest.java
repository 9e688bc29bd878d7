package com.lorvivel.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.core.data.providers.DataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The registry that starts, replaces and stops the data providers of data collection. */
@RunWith(RobolectricTestRunner.class)
public class DataProviderRegistryTest {

    static final class Probe extends DataProvider {
        final boolean starts;
        int started, stopped;

        Probe(DataType type, boolean starts) {
            super(type);
            this.starts = starts;
        }

        @Override public void start() { started++; active = starts; }
        @Override public void stop() { stopped++; active = false; }
        @Override public int sync(boolean force, SyncSource syncSource) { return 7; }
    }

    @Test
    public void registeringStartsAndReplacesTheProviderOfItsType() {
        DataProviderRegistry registry = DataProviderRegistry.getInstance();
        registry.providers.clear();
        Probe first = new Probe(DataProvider.DataType.STEPS, true);
        Probe second = new Probe(DataProvider.DataType.STEPS, true);

        assertEquals(-1, registry.requestSync(true, DataProvider.DataType.STEPS, null));
        DataProviderRegistry.register(first);
        DataProviderRegistry.register(second);

        assertEquals(1, first.started);
        assertEquals(1, first.stopped);
        assertEquals(1, second.started);
        assertSame(second, registry.getProvider(DataProvider.DataType.STEPS));
        assertEquals(7, registry.requestSync(true, DataProvider.DataType.STEPS, null));
    }

    @Test
    public void stopAllStopsOnlyTheProvidersThatDidNotStart() {
        DataProviderRegistry registry = DataProviderRegistry.getInstance();
        registry.providers.clear();
        Probe running = new Probe(DataProvider.DataType.LOCATION, true);
        Probe failed = new Probe(DataProvider.DataType.AR, false);

        registry.registerAll(running, failed);
        registry.stopAll();

        assertTrue(running.isActive());
        assertEquals(0, running.stopped);
        assertFalse(failed.isActive());
        assertEquals(1, failed.stopped);
    }
}
