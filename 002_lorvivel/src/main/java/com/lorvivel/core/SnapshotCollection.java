package com.lorvivel.core;

import java.util.List;

/**
 * Wraps the snapshot list returned by DataStore.getSnapshots.
 */
public interface SnapshotCollection {
    List<Snapshot> getSnapshots();
}
