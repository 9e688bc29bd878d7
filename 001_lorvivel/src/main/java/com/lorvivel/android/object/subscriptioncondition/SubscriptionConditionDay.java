/*
 * Parses a day-of-week subscription condition from JSON, turning the "days" array of weekday names
 * into DayInWeek values kept in a list.
 */
package com.lorvivel.android.object.subscriptioncondition;

import com.lorvivel.command.Condition;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SubscriptionConditionDay extends Condition {

    /**
     * Filled only by the constructor, in array order; a name listed twice is added twice.
     */
    private final ArrayList<DayInWeek> days = new ArrayList<>();

    public SubscriptionConditionDay(final JSONObject conditionData) throws JSONException {
        String day;
        // getJSONArray throws JSONException when "days" is missing or not an array, so
        // construction fails rather than yielding an empty list.
        final JSONArray daysOfTheWeek = conditionData.getJSONArray("days");
        if (daysOfTheWeek != null) {
            for (int i = 0; i < daysOfTheWeek.length(); i++) {
                day = daysOfTheWeek.getString(i);
                // Names match case-insensitively, so "MONDAY" and "monday" both give Monday;
                // unrecognised strings such as "mon" are skipped silently.
                if ("sunday".equalsIgnoreCase(day)) {
                    days.add(DayInWeek.Sunday);
                } else if ("monday".equalsIgnoreCase(day)) {
                    days.add(DayInWeek.Monday);
                } else if ("tuesday".equalsIgnoreCase(day)) {
                    days.add(DayInWeek.Tuesday);
                } else if ("wednesday".equalsIgnoreCase(day)) {
                    days.add(DayInWeek.Wednesday);
                } else if ("thursday".equalsIgnoreCase(day)) {
                    days.add(DayInWeek.Thursday);
                } else if ("friday".equalsIgnoreCase(day)) {
                    days.add(DayInWeek.Friday);
                } else if ("saturday".equalsIgnoreCase(day)) {
                    days.add(DayInWeek.Saturday);
                }
            }
        }
    }

    public enum DayInWeek {
        Sunday,
        Monday,
        Tuesday,
        Wednesday,
        Thursday,
        Friday,
        Saturday
    }

}
