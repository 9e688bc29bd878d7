package com.lorvivel.core;

import com.lorvivel.ratatouille.constants.StateType;

/**
 * Decides place or transit from the weighted spread of location fixes while a vehicle signal
 * holds. Its double counter is separate from the inherited int counter.
 */
public class ProbabilisticState extends DetectorState {

	private double counter = 0;

	private RunningStats xStats = null;
	private RunningStats yStats = null;

	private long lastTimestamp = -1;

	/**
	 * onLocation must run first, because it creates xStats and yStats.
	 */
	public void onPoint(LocationFeature data, StateType state, String lastActivity) {

		// Without "in_vehicle" or a TRANSIT state, the statistics, fix count and timestamp are all
		// cleared.
		if(!isVehicleSignal(lastActivity, state )){
			xStats.reset();
			yStats.reset();
			counter = 0;
			setState(StateType.UNKNOWN);
			lastTimestamp = -1;
			return;
		}

		// Fixes whose timestamp is not newer than the last accepted one are ignored.
		if(NodeSearch.hasValidCoordinates(data) && isNewer(data.getTimestamp())){

			lastTimestamp = data.getTimestamp();

			updateStats(xStats, data.getLatitude(), data.getAccuracy());
			updateStats(yStats, data.getLongitude(), data.getAccuracy());

			// The spread is the haversine distance of the two standard deviations from (0, 0).
			double distance = NodeSearch.haversineDistance(xStats.getStdDev(), yStats.getStdDev(), 0, 0);
			counter++;
			
			// One fix has no spread, so the state is decided only from the second fix on.
			if(counter == 1){
				return;
			}

			if(distance < 100){
				setState(StateType.PLACE);
			}else{
				setState(StateType.TRANSIT);
			}
		}
	}

	private boolean isVehicleSignal(String lastActivity, StateType state) {
		return lastActivity != null && lastActivity.compareTo("in_vehicle") == 0 || state == StateType.TRANSIT;
	}

	private boolean isNewer(long timestamp) {
		return lastTimestamp == -1 || timestamp > lastTimestamp;
	}

	// Weighted running mean and variance
	private void updateStats(RunningStats stats, double data, double accuracy) {
		// Mean and mean of squares are kept weighted. Variance is clamped at 0 against rounding
		// below zero.
		double w = weightFor(accuracy);
		double wx = data * w;
		double w_sum_new = stats.getWeightSum() + w;
		stats.setMean((stats.getMean() * stats.getWeightSum() + wx) / w_sum_new);
		stats.setMeanOfSquares((stats.getMeanOfSquares() * stats.getWeightSum() + w * Math.pow(data, 2)) / w_sum_new);
		stats.setVariance(java.lang.Math.max(0, stats.getMeanOfSquares() - Math.pow(stats.getMean(), 2)));
		stats.setStdDev(Math.sqrt(stats.getVariance()));
		stats.setWeightSum(w_sum_new);
	}

	// The weight halves for every 100 of accuracy above 100
	private Double weightFor(Double accuracy) {
		return Math.pow(2, - (java.lang.Math.max(0, (accuracy - 100) / 100)));
	}

	@Override
	public double getConfidence() {

		if(getState() == StateType.PLACE){
			return 100;
		}else{
			return 1;
		}	
	}

	@Override
	public void onLocation(FeatureRecord featureRecord) {

		xStats =  new RunningStats();
		yStats =  new RunningStats();
		setState(StateType.UNKNOWN);

	}

	@Override
	public boolean isTransit() {
		return false;
	}
}
