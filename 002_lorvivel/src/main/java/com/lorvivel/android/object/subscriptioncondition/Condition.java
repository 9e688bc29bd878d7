package com.lorvivel.android.object.subscriptioncondition;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subscription condition, read from and written to JSON as {"type": ..., fields of its type}.
 * 002 twin of 001 command.Condition.
 */
public abstract class Condition {

	/**
	 * Builds the condition named by "type", compared ignoring case: "and"/"or" hold child
	 * conditions, "date"/"time" a start and an end, "day" a list of days. An unknown type returns
	 * null, and a missing "type" throws.
	 */
	public static Condition fromJson(JSONObject json) throws JSONException {
		final String type = json.getString("type");
		if ("and".equalsIgnoreCase(type) || "or".equalsIgnoreCase(type)) {
			return new CompositeCondition(json) {
				@Override
				public String getType() {
					return type;
				}
			};
		} else if ("date".equalsIgnoreCase(type)) {
			return new DateCondition(json);
		} else if ("time".equalsIgnoreCase(type)) {
			return new TimedCondition(json) {
				@Override
				public String getType() {
					return type;
				}
			};
		} else if ("day".equalsIgnoreCase(type)) {
			final JSONArray days = json.getJSONArray("days");
			return new Condition() {
				@Override
				public String getType() {
					return type;
				}

				@Override
				protected void putConditionsJson(JSONObject target) throws JSONException {
					target.put("days", days);
				}
			};
		}
		return null;
	}

	public abstract String getType();

	/**
	 * Leaf conditions have no children. Composites override this.
	 */
	public ArrayList<Condition> getConditions() {
		return null;
	}

	/**
	 * Puts the fields of this condition's type into target.
	 */
	protected abstract void putConditionsJson(JSONObject target) throws JSONException;

	/**
	 * The form fromJson reads back.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", getType());
		putConditionsJson(json);
		return json;
	}
}
