/*
 * Maps each state constant to its lowercase wire string and back; a table built once at class load
 * lets fromType look up a constant by string, returning null, not UNKNOWN, for a string it does
 * not hold.
 */
package com.lorvivel.ratatouille.constants;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum StateType
{
	PLACE("place"),
	TRANSIT("transit"),
	UNKNOWN("unknown"),
	PARKING("parking");

	private static final Map<String, StateType> typesByName;

	static
	{
		typesByName = new HashMap<String, StateType>();
		for (StateType type : EnumSet.allOf(StateType.class))
		{
			typesByName.put(type.getType(), type);
		}
	}

	private String type;

	StateType(String type)
	{
		this.type = type;
	}

	public String getType()
	{
		return type;
	}

	public static StateType fromType(String name)
	{
		return typesByName.get(name);
	}
}
