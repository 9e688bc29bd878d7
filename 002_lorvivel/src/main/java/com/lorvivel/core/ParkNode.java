package com.lorvivel.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports onTransitDeparture. Parking, place and vehicle keys lead to CommuteNode.
 */
public class ParkNode extends AbstractNode{

	private static final ParkNode instance = new ParkNode();

	private ParkNode(){

	}

	public static ParkNode getInstance(){
		return instance;
	}

	@Override
	public Map<String, AbstractNode> createChildren() {

		Map<String, AbstractNode> nodes = new HashMap<String, AbstractNode>();

		nodes.put("parking", CommuteNode.getInstance());
		nodes.put("place", CommuteNode.getInstance());
		nodes.put("in_vehicle", CommuteNode.getInstance());

		return nodes;

	}

	@Override
	public void accept(NodeEventHandler handler) {
		handler.onTransitDeparture(this);
	}	
}
