package com.lorvivel.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton start node that reports onNoLocation.
 */
public class RootNode extends AbstractNode{
	
	private static final RootNode instance = new RootNode();
	
	private RootNode(){
		
	}
	
	public static RootNode getInstance(){
		return instance;
	}
	
	@Override
	public Map<String, AbstractNode> createChildren() {
		
		// A new map is built on each call, keyed by activity or state name. The children are the
		// same as CommuteNode and TerminalNode.
		Map<String, AbstractNode> nodes = new HashMap<String, AbstractNode>();
		
		nodes.put("place", PlaceNode2.getInstance());
		nodes.put("in_vehicle", ParkingNode.getInstance());
		nodes.put("on_foot", ParkNode.getInstance());
		
		return nodes;
		
	}
	
	@Override
	public void accept(NodeEventHandler handler) {
		handler.onNoLocation(this);
	}	
}
