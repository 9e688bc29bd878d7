package com.lorvivel.core;

import com.lorvivel.ratatouille.constants.StateType;

public class DistanceState extends DetectorState {

	private double confidence;
	private LocationFeature currentPoint = null;
	private LocationFeature stillPoint = null;

	public void onPoint(LocationFeature data, String lastActivity, int age) {

		// Invalid fixes, and fixes within 30 of the current point when not "still", count as
		// misses. A third miss makes the state UNKNOWN. One miss gives confidence 50, and two or
		// more give 0.
		if(!NodeSearch.hasValidCoordinates(data) || isSameCluster(data, lastActivity)){
			setCounter(getCounter() + 1);
			if(getCounter() > 2){
				setState(StateType.UNKNOWN);	
			}

			setConfidence(100 - 100 * Math.min((double) getCounter() / 2, 1.0));
			return;
		}

		currentPoint = data;
		if(stillPoint != null){

			double pDist = distanceBetween(stillPoint, data);

			// Distance 75 with accuracies 20 and 30 gives 75/150 = 50%, which is PLACE with
			// confidence 50. Above 50% is TRANSIT.
			double percent = ratioPercent(pDist, stillPoint.getAccuracy() + data.getAccuracy() + 100);

			if(percent > 50){
				setState(StateType.TRANSIT);
				setConfidence(percent);
			}else{
				setState(StateType.PLACE);
				setConfidence(100 - percent);
			}
		}
		// The anchor moves only on "still" or age 0. lastActivity must not be null here.
		if(lastActivity.compareTo("still") == 0 || age == 0){
			stillPoint = data;
		}
		// A valid, distinct fix clears the miss count.
		setCounter(0);
	}

	private boolean isSameCluster(LocationFeature data, String lastActivity) {
		return lastActivity.compareTo("still") != 0 && currentPoint != null && data.getTimestamp() - currentPoint.getTimestamp() < 30;
	}

	private double distanceBetween(LocationFeature data1,  LocationFeature data2) {
		// A missing point counts as zero distance.
		if(data1 == null || data2 == null){
			return 0;
		}
		return NodeSearch.haversineDistance(data1.getLatitude(), data1.getLongitude(), data2.getLatitude(), data2.getLongitude());
	}

	private double ratioPercent(double distance, double threshold) {

		return Math.min(distance / threshold, 1.0 ) * 100;
	}

	@Override
	public void onLocation(FeatureRecord featureRecord) {
		if(hasValidLocation(featureRecord)){
			setState(StateType.fromType(featureRecord.getGeologState()));
			setCounter(featureRecord.getGeologAge());
		}else{
			setState(StateType.UNKNOWN);
			setCounter(0);
		}
	}

	private boolean hasValidLocation(FeatureRecord featureRecord) {
		// A coordinate of exactly 0 is treated as missing.
		return featureRecord != null && !NodeSearch.isNullOrEmpty(featureRecord.getGeologState()) && !(featureRecord.getLastLat() == null || featureRecord.getLastLat() == 0) && !(featureRecord.getLastLon() == null || featureRecord.getLastLon() == 0);
	}

	@Override
	public boolean isTransit() {
		return getState() == StateType.TRANSIT;
	}

	@Override
	public double getConfidence() {
		return confidence;
	}

	public void setConfidence(double confidence) {
		this.confidence = confidence;
	}

	public LocationFeature getStillPoint() {
		return stillPoint;
	}

	public LocationFeature getCurrentPoint() {
		return currentPoint;
	}

}
