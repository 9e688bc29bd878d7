package com.lorvivel.core;

import java.util.HashMap;
import java.util.Map;

/**
 * "on_foot" and "walking" both lead to RunRouteNode, and "running" to ActiveNode. accept raises no
 * event.
 */
public class FootNode extends AbstractNode{
	
	private static final FootNode instance = new FootNode();
	
	private FootNode(){
		
	}
	
	public static FootNode getInstance(){
		return instance;
	}

	@Override
	public Map<String, AbstractNode> createChildren() {
		
		Map<String, AbstractNode> nodes = new HashMap<String, AbstractNode>();
		
		nodes.put("on_foot", RunRouteNode.getInstance());
		nodes.put("walking", RunRouteNode.getInstance());
		nodes.put("running", ActiveNode.getInstance());
		
		return nodes;
		
	}
	
	@Override
	public void accept(NodeEventHandler handler) {
	}	
}
