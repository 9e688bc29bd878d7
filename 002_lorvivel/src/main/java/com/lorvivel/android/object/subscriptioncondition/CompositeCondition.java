/*
 * Holds child conditions, building each from an element of the source's "conditions" array through
 * Condition.fromJson, and writes them back as a "conditions" array of each child's own JSON.
 */
package com.lorvivel.android.object.subscriptioncondition;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CompositeCondition extends Condition {

	protected ArrayList<Condition> conditions = new ArrayList<Condition>();

	public CompositeCondition(JSONObject source) throws JSONException {

		JSONArray conditionsJson = source.getJSONArray("conditions");
		if (conditionsJson != null) {
			for (int i = 0; i < conditionsJson.length(); i++) {
				JSONObject conditionJson = conditionsJson.getJSONObject(i);
				Condition condition = Condition.fromJson(conditionJson);
				conditions.add(condition);
			}
		}
	}

	public CompositeCondition() {}

	@Override
	public ArrayList<Condition> getConditions() {
		// Returns the live list, so changes made by callers show up in the next putConditionsJson.
		return conditions;
	}

	@Override
	protected void putConditionsJson(JSONObject target) throws JSONException {
		JSONArray jsonConditions = new JSONArray();
		for (Condition condition : conditions) {
			jsonConditions.put(condition.toJson());
		}
		target.put("conditions", jsonConditions);
	}
}
