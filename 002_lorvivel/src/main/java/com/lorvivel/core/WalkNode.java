package com.lorvivel.core;

import java.util.HashMap;
import java.util.Map;

/**
 * All three foot keys lead to FootNode. accept raises no event.
 */
public class WalkNode extends AbstractNode{
	
	private static final WalkNode instance = new WalkNode();
	
	private WalkNode(){
		
	}
	
	public static WalkNode getInstance(){
		return instance;
	}

	@Override
	public Map<String, AbstractNode> createChildren() {
		
		Map<String, AbstractNode> nodes = new HashMap<String, AbstractNode>();
		
		nodes.put("on_foot", FootNode.getInstance());
		nodes.put("walking", FootNode.getInstance());
		nodes.put("running", FootNode.getInstance());
		
		return nodes;
		
	}

	@Override
	public void accept(NodeEventHandler handler) {
	}
}
