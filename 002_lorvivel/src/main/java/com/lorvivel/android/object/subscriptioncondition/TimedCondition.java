package com.lorvivel.android.object.subscriptioncondition;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for conditions bounded by a start and an end instant. 002 twin of 001 command.DateRange.
 */
public abstract class TimedCondition extends Condition {

	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	protected Date start;
	protected Date end;

	/**
	 * Expects a numeric zone offset such as +0000; a bound that does not parse stays null.
	 */
	public TimedCondition(JSONObject source) throws JSONException {
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		try {
			start = dateFormat.parse(source.getString("start"));
			end = dateFormat.parse(source.getString("end"));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unbounded range: from the epoch to the largest representable Date.
	 */
	public TimedCondition() {
		start = new Date(0);
		end = new Date(Long.MAX_VALUE);
	}

	@Override
	protected void putConditionsJson(JSONObject target) throws JSONException {
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		target.put("start", start != null ? dateFormat.format(start) : "");
		target.put("end", end != null ? dateFormat.format(end) : "");
	}
}
