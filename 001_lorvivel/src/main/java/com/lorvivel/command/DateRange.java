/*
 * Base for conditions bounded by a start and an end Date, read from the JSON strings "start" and
 * "end" in a pattern with a numeric zone, or spanning the epoch to the largest Date.
 */
package com.lorvivel.command;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DateRange extends Condition {

    protected Date start;
    protected Date end;

    public DateRange(JSONObject jsonCondition) throws JSONException {
        String startDate = jsonCondition.getString("start");
        String endDate = jsonCondition.getString("end");

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        // If start fails to parse both fields stay null; if only end fails, end stays null. The
        // exception is printed, not thrown.
        try {
            start = dateFormat.parse(startDate);
            end = dateFormat.parse(endDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public DateRange() {
        start = new Date(0);
        end = new Date(Long.MAX_VALUE);
    }
}
