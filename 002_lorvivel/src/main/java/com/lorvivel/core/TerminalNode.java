package com.lorvivel.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Same children as RootNode, but accept raises no event.
 */
public class TerminalNode extends AbstractNode{
	
	private static final TerminalNode instance = new TerminalNode();
	
	private TerminalNode(){
		
	}
	
	public static TerminalNode getInstance(){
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
	}
	
}
