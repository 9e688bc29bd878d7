package com.lorvivel.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports onTransit. Its children match RootNode's, so a commute restarts the cycle.
 */
public class CommuteNode extends AbstractNode{
	
	private static final CommuteNode instance = new CommuteNode();
	
	private CommuteNode(){
		
	}
	
	public static CommuteNode getInstance(){
		return instance;
	}

	@Override
	public Map<String, AbstractNode> createChildren() {
		
		Map<String, AbstractNode> nodes = new HashMap<String, AbstractNode>();
		
		nodes.put("place", PlaceNode2.getInstance());
		nodes.put("in_vehicle", ParkingNode.getInstance());
		nodes.put("on_foot", ParkNode.getInstance());
		
		return nodes;
		
	}

	@Override
	public void accept(NodeEventHandler handler) {
		handler.onTransit(this);
	}
}
