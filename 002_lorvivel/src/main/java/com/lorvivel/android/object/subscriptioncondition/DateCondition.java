/*
 * A timed condition of type "date" whose start and end come from TimedCondition and whose text
 * form is the formatted date range, with "whenever" passed as the fallback.
 */
package com.lorvivel.android.object.subscriptioncondition;

import com.lorvivel.core.DateRangeFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public class DateCondition extends TimedCondition {

	public DateCondition(JSONObject source) throws JSONException {
		super(source);
	}

	public DateCondition() {
	}

	@Override
	public String getType() {
		return "date";
	}

	@Override
	public String toString() {
		return DateRangeFormatter.formatDateRange(start, end, "whenever");
	}
}
