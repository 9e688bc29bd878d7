package com.lorvivel.core;

import java.util.List;

/**
 * Storage for events, locations, states, snapshots and feature rows. Time bounds are in epoch
 * milliseconds.
 */
public interface DataStore {
    void insertEvent(Event event);

    List<LocationFeature> getLocations(long fromEpochMillis, long toEpochMillis);
    List<RouterData> getStates(long fromEpochMillis);

    SnapshotCollection getSnapshots();

    <T> QueryResult<T> queryResult(String sql);

    void deleteEvents(String where);
    void clearTables(String[] tables);
    void deleteRows(String[] rowsToDelete);

    boolean hasStateSince(long since);

    int countRecords();

    void insertFeatures(FeaturesPerMinute features);
}
