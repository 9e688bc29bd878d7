package com.lorvivel.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports onPresence. "running" leads to ActiveNode, and the other keys go back to WalkNode. There
 * are no "on_foot" or "walking" keys.
 */
public class RunningNode extends AbstractNode{
	
	private static final RunningNode instance = new RunningNode();
	
	private RunningNode(){
		
	}
	
	public static RunningNode getInstance(){
		return instance;
	}

	@Override
	public Map<String, AbstractNode> createChildren() {
		
		Map<String, AbstractNode> nodes = new HashMap<String, AbstractNode>();
		
		nodes.put("in_vehicle", WalkNode.getInstance());
		nodes.put("running", ActiveNode.getInstance());
		nodes.put("parking", WalkNode.getInstance());
		nodes.put("place", WalkNode.getInstance());
		
		return nodes;
		
	}

	@Override
	public void accept(NodeEventHandler handler) {
		handler.onPresence(this);
	}
}
