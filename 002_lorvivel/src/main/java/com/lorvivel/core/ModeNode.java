package com.lorvivel.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports onLost. Vehicle, parking and place keys return to WalkNode, and foot keys to
 * RunRouteNode. There is no "running" key.
 */
public class ModeNode extends AbstractNode{
	
	private static final ModeNode instance = new ModeNode();
	
	private ModeNode(){
		
	}
	
	public static ModeNode getInstance(){
		return instance;
	}

	@Override
	public Map<String, AbstractNode> createChildren() {
		
		Map<String, AbstractNode> nodes = new HashMap<String, AbstractNode>();
		
		nodes.put("in_vehicle", WalkNode.getInstance());
		nodes.put("walking", RunRouteNode.getInstance());
		nodes.put("on_foot", RunRouteNode.getInstance());
		nodes.put("parking", WalkNode.getInstance());
		nodes.put("place", WalkNode.getInstance());
		
		return nodes;
		
	}

	@Override
	public void accept(NodeEventHandler handler) {
		handler.onLost(this);
	}
	
}
