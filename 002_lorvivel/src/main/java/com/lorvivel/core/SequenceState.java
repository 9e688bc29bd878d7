package com.lorvivel.core;

import com.lorvivel.ratatouille.constants.StateType;

public class SequenceState extends DetectorState {

    private VisitData lastSample;    
    private long lastTime;
    
    @Override
    public double getConfidence() {
        // Drops 10 per count: counter 3 gives 70, and 10 or more gives 0.
        return (double) Math.round(100.0 - Math.min((double) getCounter() / 10, 1.0) * 100);
    }

    @Override
    public void onLocation(FeatureRecord data) {
        // Discards any stored sample and starts UNKNOWN.
        setState(StateType.UNKNOWN);
        resetTo(null);    
    }

    @Override
    public boolean isTransit() {
        return false;
    }

    public void onSample(VisitData active) {
    	
        // Non-empty samples set the state. Empty ones only add time since the last non-empty
        // sample.
        if (isInactive(active)) {
            processSample(active);
        } else {
            accumulateDuration(active);
        }
    }
    
    // Gaps longer than 600 reset the state; shorter gaps set one count per 60
    private void accumulateDuration(VisitData active) {

		// For example, a gap of 130 gives 2.
		long duration = active.getTimestamp() - lastTime;
		if(duration > 600){
			
			reset();
			
		}else{
			
			setCounter((int)(duration / 60));
			
		}
	}
    
    private void reset(){
    	
        setState(StateType.UNKNOWN);
        setCounter(0);
        lastSample = null;
        
    }

    private void processSample(VisitData active) {
    	
        lastTime = active.getTimestamp();
        if (active.isInPlace()) {
            enterPlace(active);
        } else {            
            enterTransit(active);
        }
    }

    private void enterTransit(VisitData active) {
        setState(StateType.TRANSIT);
        resetTo(active);
    }
    
    private void resetTo(VisitData active){
        setCounter(0);
        lastSample = active;
    }

    private void enterPlace(VisitData active) {
        setState(StateType.PLACE);
        resetTo(active);
    }
    
    private boolean isInactive(VisitData active) {
        return !active.isEmpty();
    }

}
