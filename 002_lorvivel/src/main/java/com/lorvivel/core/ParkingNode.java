package com.lorvivel.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports onExit. Every child leads back to RootNode.
 */
public class ParkingNode extends AbstractNode{
	
	private static final ParkingNode instance = new ParkingNode();
	
	private ParkingNode(){
		
	}
	
	public static ParkingNode getInstance(){
		return instance;
	}

	@Override
	public Map<String, AbstractNode> createChildren() {
		
		Map<String, AbstractNode> nodes = new HashMap<String, AbstractNode>();
		
		nodes.put("parking", RootNode.getInstance());
		nodes.put("place", RootNode.getInstance());
		nodes.put("on_foot", RootNode.getInstance());
		
		return nodes;
		
	}
	
	@Override
	public void accept(NodeEventHandler handler) {
		handler.onExit(this);
	}	
}
