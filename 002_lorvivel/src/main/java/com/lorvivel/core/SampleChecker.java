package com.lorvivel.core;

public class SampleChecker {
	/**
	 * True only when the first item's value is 0 and the result is not older than timestamp.
	 */
	public boolean hasRecentStillSample(long timestamp, QueryResult<CountValue> data){
		return  data != null && !NodeSearch.isEmptyCollection(data.getItems()) && data.getItems().get(0).getValue() == 0 && data.getTimestamp() >= timestamp;
	}
}
