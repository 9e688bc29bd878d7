package com.lorvivel.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton. The locator is created once.
 */
public class PlaceNode2 extends AbstractNode{

	private NodeLocator recognizer = null;
	
	private static final PlaceNode2 instance = new PlaceNode2();
	
	private PlaceNode2(){
		recognizer = new NodeLocator();
	}
	
	public static PlaceNode2 getInstance(){
		return instance;
	}
	
	@Override
	public Map<String, AbstractNode> createChildren() {
		
		Map<String, AbstractNode> nodes = new HashMap<String, AbstractNode>();
		
		// Both moving activities lead to VehicleNode.
		nodes.put("in_vehicle", VehicleNode.getInstance());
		nodes.put("on_foot", VehicleNode.getInstance());
		
		return nodes;
		
	}

	@Override
	public void onEnter(LocationState data, DataStore db) {
		// Looks up only when no node is set. context.onAttached fires only if a node is found and
		// getCount() is below 10.
		if(getNode() == null){
			
			setNode(recognizer.locate(db, data.getLocation(), data.getState()));
			
			if(getNode() != null && getCount()  < 10){
				context.onAttached(this);
			}
			
		}
	}

	@Override
	public void accept(NodeEventHandler handler) {
		handler.onArrival(this);
	}	
	
	@Override
	public void initialize(AbstractNode link, long timestamp, StateContext context, LocationState data, DataStore db) {
		
		super.initialize(link, timestamp, context, data, db);

		setNode((Snapshot)null);
		
		// Unlike onEnter, this always looks the node up again.
		setNode(recognizer.locate(db, data.getLocation(), data.getState()));
		
	}
	
}
