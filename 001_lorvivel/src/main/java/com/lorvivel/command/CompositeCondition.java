/*
 * Holds child conditions for compound condition types, building each child from the "conditions"
 * array through Condition.fromJson, so nested compounds recurse to any depth.
 */
package com.lorvivel.command;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CompositeCondition extends Condition {

    protected ArrayList<Condition> conditions;

    {
        // The instance initializer runs before either constructor body, so the list exists for
        // parsing and for the no-argument constructor alike.
        conditions = new ArrayList<Condition>();
    }

    public CompositeCondition(JSONObject json) throws JSONException
    {

        JSONArray conditionsArray = json.getJSONArray("conditions");

        if (conditionsArray != null)
        {
            for (int i = 0; i < conditionsArray.length(); i++)
            {
                // A child whose type fromJson does not recognize comes back null and is added as a
                // null entry.
                Condition condition= Condition.fromJson(conditionsArray
                        .getJSONObject(i));
                conditions.add(condition);
            }
        }
    }

    public CompositeCondition() {
    }

    /**
     * Returns the live list, so a caller's changes alter this condition's children.
     */
    @Override
    public final ArrayList<Condition> getChildren()
    {
        return conditions;
    }
}
