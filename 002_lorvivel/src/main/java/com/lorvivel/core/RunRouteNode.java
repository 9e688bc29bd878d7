package com.lorvivel.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports onTransitArrival. All children lead to RunningNode, and there are no "on_foot" or
 * "walking" keys.
 */
public class RunRouteNode extends AbstractNode{
	
	private static final RunRouteNode instance = new RunRouteNode();
	
	private RunRouteNode(){

	}
	
	public static RunRouteNode getInstance(){
		return instance;
	}

	@Override
	public Map<String, AbstractNode> createChildren() {
		
		Map<String, AbstractNode> nodes = new HashMap<String, AbstractNode>();
		
		nodes.put("in_vehicle", RunningNode.getInstance());
		nodes.put("running", RunningNode.getInstance());
		nodes.put("parking", RunningNode.getInstance());
		nodes.put("place", RunningNode.getInstance());
		
		return nodes;
		
	}

	@Override
	public void accept(NodeEventHandler handler) {
		handler.onTransitArrival(this);
	}
}
