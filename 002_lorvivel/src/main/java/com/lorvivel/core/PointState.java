package com.lorvivel.core;

import com.lorvivel.ratatouille.constants.StateType;

public class PointState extends DetectorState {
	

	private RouterData lastPoint;

	public RouterData getLastPoint() {
		return lastPoint;
	}

	/**
	 * A sample with MAC and network name sets PLACE. Invalid samples raise the counter up to 6.
	 * After that the state becomes UNKNOWN and lastPoint takes the invalid sample, which may be
	 * null.
	 */
	public void onSample(RouterData data) {
		
		if(isValidSample(data)){

			setState(StateType.PLACE);
			setCounter(0);
			lastPoint = data;

		}else if(getCounter() > 5){
			setState(StateType.UNKNOWN);
			lastPoint = data;
		} else {
			setCounter(getCounter() + 1);
		}

	}

	private boolean isValidSample(RouterData data) {
		return data != null && !NodeSearch.isNullOrEmpty(data.getMac()) && !NodeSearch.isNullOrEmpty(data.getNetworkName());
	}

	@Override
	public double getConfidence() {
		// Same scale as SampleState: 20 per count.
		return (double) Math.round(100.0 - Math.min((double) getCounter() / 5, 1.0) * 100);
	}

	@Override
	public void onLocation(FeatureRecord data) {

		if(hasValidLocation(data)){
			setState(StateType.fromType(data.getRouterStateType()));
			setCounter(data.getRouterAge());
			// The last point is rebuilt as connected from the stored MAC and network.
			lastPoint = new RouterData(data.getLastMac(), true, data.getLastNetwork(), data.getTimestamp());
		}else{
			setState(StateType.UNKNOWN);
			setCounter(0);
			lastPoint = null;
		}
		
	}

	public boolean hasValidLocation(FeatureRecord data) {
		return data != null && !NodeSearch.isNullOrEmpty(data.getRouterStateType()) && !NodeSearch.isNullOrEmpty(data.getLastMac()) && !NodeSearch.isNullOrEmpty(data.getLastNetwork());
	}

	@Override
	public boolean isTransit() {
		return getState() == StateType.TRANSIT;
	}
}
