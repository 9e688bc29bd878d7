package com.lorvivel.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports onDeparture.
 */
public class VehicleNode extends AbstractNode{
	
	private static final VehicleNode instance = new VehicleNode();
	private VehicleNode(){
		
	}
	
	public static VehicleNode getInstance(){
		return instance;
	}
    
	
	@Override
	public Map<String, AbstractNode> createChildren() {
		
		Map<String, AbstractNode> nodes = new HashMap<String, AbstractNode>();
		
		nodes.put("on_foot", ParkNode.getInstance());
		nodes.put("in_vehicle", ParkingNode.getInstance());
		return nodes;
		
	}
	
	@Override
	public void accept(NodeEventHandler handler) {
		handler.onDeparture(this);
	}
	
	@Override
	public void initialize(AbstractNode link, long timestamp, StateContext context, LocationState data, DataStore db) {
		
		super.initialize(link, timestamp, context, data, db);
		
		// Carries over the node of the node it was reached from, after super.initialize. link must
		// not be null.
		setNode(link.getNode());
		
	}
}
