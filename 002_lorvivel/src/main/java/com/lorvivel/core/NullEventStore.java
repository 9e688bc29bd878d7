/*
 * Implements DataStore with no effect: every write or delete method does nothing, countRecords is
 * 0, hasStateSince is false, and every method that returns a result, list or collection returns
 * null, so callers must handle null.
 */
package com.lorvivel.core;

import java.util.List;

public class NullEventStore implements DataStore {

	@Override
	public void clearTables(String[] tables) {
	}

	@Override
	public <T extends Object> QueryResult<T> queryResult(String queryString) {
		return null;
	}

	@Override
	public int countRecords() {
		return 0;
	}

    @Override
    public void deleteRows(String[] tablesToClear) {

    }

    @Override
	public void deleteEvents(final String term3) {
	}

	@Override
	public void insertEvent(final Event e) {
	}

	@Override
	public void insertFeatures(final FeaturesPerMinute tmp) {
	}

	@Override
	public boolean hasStateSince(final long since) {
		return false;
	}

	@Override
	public List<RouterData> getStates(final long limit) {
		return null;
	}
	
	@Override
	public List<LocationFeature> getLocations(final long start, final long end) {
		return null;
	}

	@Override
	public SnapshotCollection getSnapshots() {
		return null;
	}

}
