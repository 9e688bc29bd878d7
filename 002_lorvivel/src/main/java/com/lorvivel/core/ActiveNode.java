package com.lorvivel.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports onActive. All children lead to ModeNode, and there are no "on_foot" or "running" keys.
 */
public class ActiveNode extends AbstractNode{
	
	private static final ActiveNode instance = new ActiveNode();
	
	private ActiveNode(){
		
	}
	
	public static ActiveNode getInstance(){
		return instance;
	}

	@Override
	public Map<String, AbstractNode> createChildren() {
		
		Map<String, AbstractNode> nodes = new HashMap<String, AbstractNode>();
		
		nodes.put("in_vehicle", ModeNode.getInstance());
		nodes.put("walking", ModeNode.getInstance());
		nodes.put("parking", ModeNode.getInstance());
		nodes.put("place", ModeNode.getInstance());
		
		return nodes;
		
	}
	
	@Override
	public void accept(NodeEventHandler handler) {
		handler.onActive(this);
	}	

}
