package com.lorvivel.core;

import com.lorvivel.ratatouille.constants.StateType;

/**
 * Reports TRANSIT only when both flags are true. onLocation always resets the state to UNKNOWN.
 */
public class IdleState extends DetectorState {
	
	public void updateFromFlags(boolean short_state, boolean long_state) {
		

		// trans, trans -> trans
		// trans, place ->  unknown
		
		if(short_state && long_state){
			setState(StateType.TRANSIT);
		}else{
			setState(StateType.UNKNOWN);
		}
				
	}

	@Override
	public double getConfidence() {
		// Fixed confidence of 85 for TRANSIT, otherwise 0.
		if(getState() == StateType.TRANSIT){
			return 85;
		}else{
			return 0;
		}
	}

	@Override
	public void onLocation(FeatureRecord featureRecord) {
		setState(StateType.UNKNOWN);	
	}

	@Override
	public boolean isTransit() {
		return false;
	}
}
