package com.lorvivel.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts sample sets that share a network name with the stored set.
 */
public class PointClusterTracker {
	
	private int pCount = 0;
	private long startTime = 0;
	private long lastTime = 0;
	private List<RouterData> points = new ArrayList<RouterData>();
	
	public boolean isStableSince(long timestamp){
		// Needs more than five matches, that is six, with the last match at or after timestamp.
		return pCount > 5 && lastTime >= timestamp;
	}

	public void onSamples(QueryResult<RouterData> data) {
		
		if(data == null || NodeSearch.isEmptyCollection(data.getItems())){
			clearState();
			return;
		}
		
		// Equal or older timestamps are skipped, so a repeated result is not counted twice.
		if(!isNewer(data.getTimestamp())){
			return;
		}
		
		if(NodeSearch.isEmptyCollection(points)){
			copyPoints(data);
		} else if(anyMatch(data.getItems())){
			lastTime = data.getTimestamp();
			pCount++;
		}else {
			copyPoints(data);
		}
		
	}

	private boolean isNewer(long timestamp){
		return timestamp > lastTime;
	}

	public void startAt(long timestamp) {
		// reset clears startTime, so startTime is set afterwards.
		reset();
		startTime = timestamp;
	}

	public void reset() {
		clearState();
	}

	private void clearState() {
		
		points.clear();
		pCount = 0;
		lastTime = 0;
		startTime = 0;
		
	}

	private boolean anyMatch(List<RouterData> items) {
		
		for(RouterData current : items){
			if(containsPoint(current)){
				return true;
			}
		}
		
		return false;
	
	}

	private boolean containsPoint(RouterData current) {
		for(RouterData old : points){
			// Matching is by network name only, not MAC.
			if(current.getNetworkName().compareTo(old.getNetworkName()) == 0){
				return true;
			}
		}
		return false;
	}

	private void copyPoints(QueryResult<RouterData> data) {
		
		clearState();
		for(RouterData current : data.getItems()){
			// Copies are stored, so the tracked set is held separately from the query's items.
			points.add(new RouterData(current.getMac(), current.isConnected(), current.getNetworkName(), current.getTimestamp()));
		}
		lastTime = data.getTimestamp();
		
	}
}
