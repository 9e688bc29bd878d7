package com.lorvivel.core;

import com.lorvivel.ratatouille.constants.StateType;

/**
 * Tracks place or transit from activity records. The inherited counter counts non-moving evidence
 * since the last "in_vehicle" or "on_foot" record.
 */
public class ActivityTracker extends DetectorState{

	public ActivityRecord2 lastActivity;
	private double threshold = 15;
	private long lastTimestamp;
	
	public ActivityTracker(){}
	
	public ActivityTracker(double threshold){
		this.threshold = threshold;
	}
	
	/**
	 * "EMPTY" records only add elapsed time. Moving records drive the transit rules and zero the
	 * counter. Any other record adds one and may promote the state to PLACE.
	 */
	public void onActivity(ActivityRecord2 activity) {
		
		if(isEmptyActivity(activity)){
			
			accumulateDuration(activity);
			
		} else if(activity.getType().compareTo("in_vehicle") == 0 || activity.getType().compareTo("on_foot") == 0){
			
			lastTimestamp = activity.getTimestamp();
			// Runs before the counter is zeroed and before lastActivity is replaced, because it
			// compares against both.
			updateTransit(activity);
			setCounter(0);
			lastActivity = activity;
			
		}else{
			
			lastTimestamp = activity.getTimestamp();
			setCounter(getCounter() + 1);
			
			// With the default threshold of 15, the sixteenth count reaches PLACE. From PARKING,
			// five counts are enough.
			if(isParkedLongEnough() || getCounter() > threshold){
				
				setState(StateType.PLACE);
				setCounter(0);
				lastActivity = activity;
				
			}
		}
	}

	// Gaps longer than 600 reset the state; shorter gaps add one count per 60
	private void accumulateDuration(ActivityRecord2 activity) {
		// Measured from the last non-empty record. For example, a gap of 250 adds 4 and a gap of
		// 59 adds nothing.
		long duration = activity.getTimestamp() - lastTimestamp;
		if(duration > 600){
			
			reset();
			
		}else{
			
			setCounter(getCounter() + (int)(duration / 60));
			
		}
	}

	private boolean isEmptyActivity(ActivityRecord2 activity) {
		return activity.getType().equals("EMPTY");		
	}

	private void reset() {
		
		setState(StateType.UNKNOWN);
		setCounter(0);
		lastActivity = null;
		
	}
	
	private boolean isParkedLongEnough(){
		return getState() == StateType.PARKING && getCounter() >= 5;
	}

	/**
	 * Checked in order: a counter over the threshold wins, then the same moving activity repeated
	 * means TRANSIT, then a changed moving activity while in TRANSIT means PARKING.
	 */
	private void updateTransit(ActivityRecord2 activity) {
		
		if(getCounter() > threshold){
			
			setState(StateType.PLACE);
			
		}else if(lastActivity != null && activity != null && lastActivity.getType().compareTo(activity.getType()) == 0){
			
			setState(StateType.TRANSIT);
			
		}else if(getState() == StateType.TRANSIT){
			
			setState(StateType.PARKING);
			
		}
		
	}
	
	@Override
	public void onLocation(FeatureRecord feature) {
		
		// Without a stored state and last activity, it starts as a settled PLACE with counter 30
		// and a "still" record.
		if(hasValidLocation(feature)){
			
			setState(StateType.fromType(feature.getArState()));
			setCounter(feature.getArAge());
			lastActivity = new ActivityRecordImpl(feature.getArLast());
			
		}else{
			
			setState(StateType.PLACE);
			setCounter(30);
			lastActivity = new ActivityRecordImpl("still");
			
		}
		
	}
	
	private boolean hasValidLocation(FeatureRecord feature) {
		return feature != null && !NodeSearch.isNullOrEmpty(feature.getArState())	&& !NodeSearch.isNullOrEmpty(feature.getArLast());
	}

	@Override
	public boolean isTransit() {
		return getState() == StateType.TRANSIT;
	}
	
	@Override
	public double getConfidence() {
		
		if(getState() == StateType.PARKING){
			return 100;
		}
		
		// Falls linearly with the counter. Counter 6 with threshold 15 gives 60, and any counter
		// at or over the threshold gives 0.
		double confidence = (double) Math.round(100.0 - Math.min((double) getCounter() / threshold, 1.0) * 100);
		
		if(lastActivity != null && lastActivity.getType().compareTo("in_vehicle") == 0){
			
			confidence = Math.min(confidence, 85.0);
			
		}else if(lastActivity != null && lastActivity.getType().compareTo("on_foot") == 0){
			
			confidence = Math.min(confidence, 90.0);
			
		}
		return confidence;
	}
	
	/**
	 * Only for "on_foot" with sub-activities. Returns the type with the highest confidence, and
	 * the first one wins ties.
	 */
	public String getDominantSubActivity(){
		if(lastActivity == null || lastActivity.getType() == null || lastActivity.getType().compareTo("on_foot") != 0 || lastActivity.getSubActivities() == null || lastActivity.getSubActivities().size() == 0){
			return null;
		}
		
		SubActivity dominantActivity = lastActivity.getSubActivities().get(0);
		
		for(SubActivity other : lastActivity.getSubActivities()){
			if(other.getConfidence() > dominantActivity.getConfidence()){
				dominantActivity = other;
			}
		}
		return dominantActivity.getType();
	}

	public boolean isInVehicle() {
		return 	getState() == StateType.TRANSIT && lastActivity != null && NodeSearch.isEqualString(lastActivity.getType(), "in_vehicle");
	}


}
