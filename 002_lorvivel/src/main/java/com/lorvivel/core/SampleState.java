package com.lorvivel.core;

import com.lorvivel.ratatouille.constants.StateType;

/**
 * State and counter come only from the stored router fields.
 */
public class SampleState extends DetectorState {

	private Marker lastSample;

	@Override
	public double getConfidence() {
		// Drops 20 per count: counter 2 gives 60, and 5 or more gives 0.
		return (double) Math.round(100.0 - Math.min((double) getCounter() / 5, 1.0) * 100);
	}

	@Override
	public void onLocation(FeatureRecord data) {

		if(data == null || NodeSearch.isNullOrEmpty(data.getRouterStateType())){
			setState(StateType.UNKNOWN);
			setCounter(0);
			lastSample = null;
		}else{
			setState(StateType.fromType(data.getRouterStateType()));
			setCounter(data.getRouterAge());
		}

	}

	@Override
	public boolean isTransit() {
		return getState() == StateType.TRANSIT;
	}
}
