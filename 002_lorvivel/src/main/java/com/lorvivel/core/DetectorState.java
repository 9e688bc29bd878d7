package com.lorvivel.core;

import com.lorvivel.ratatouille.constants.StateType;

/**
 * Base for the detectors: a state plus an int counter whose meaning each subclass defines. The
 * state is null until set.
 */
public abstract class DetectorState {
	
	private StateType state;
	
	private int counter;

	public StateType getState() {
		return state;
	}
	
	public void setState(StateType state) {
		this.state = state;
	}
	
	public int getCounter() {
		return counter;
	}
	
	public void setCounter(int counter) {
		this.counter = counter;
	}
	
	public abstract void onLocation(FeatureRecord feature) ;

	public abstract boolean isTransit();

	public abstract double getConfidence();
	
}
