/*
 * Turns a time range into a phrase such as "in the morning" or "at night", using only the local
 * hour of start and end.
 */
package com.lorvivel.command;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public final class TimeOfDayRange extends DateRange {
    public TimeOfDayRange(JSONObject jsonCondition) throws JSONException {
        super(jsonCondition);
    }

    public TimeOfDayRange() {
        super();
    }

    @Override
    public final String toString() {
        if (start == null && end == null)
            return "";

        // -1 marks a missing date; HOUR_OF_DAY is always 0 to 23, so -1 can only come from a null
        // date.
        int startHour = -1;
        long endHour = -1;
        if (start != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(start.getTime());
            startHour = cal.get(Calendar.HOUR_OF_DAY);
        }
        if (end != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(end.getTime());
            endHour = cal.get(Calendar.HOUR_OF_DAY);
        }
        if (startHour == -1 && endHour == -1)
            return "";
        // A missing start, or a start hour of 0 with an end hour of 23, counts as the whole day;
        // for example the default range from the epoch reads this way only where local midnight
        // falls at the epoch.
        if (startHour == -1 || (startHour == 0 && endHour >= 23))
            return "at any time of day";

        // The bands overlap and the first match wins: start 11, end 11 reads "in the morning";
        // start 12, end 13 fails here and reads "at noon".
        if (startHour >= 5 && (endHour == -1 || endHour <= 11))
            return "in the morning";
        if (startHour >= 11 && (endHour == -1 || endHour <= 14))
            return "at noon";
        if (startHour >= 14 && (endHour == -1 || endHour <= 16))
            return "in the afternoon";
        if (startHour >= 16 && (endHour == -1 || endHour <= 21))
            return "in the evening";
        // End hours never exceed 23, so any start from 21 that got past the earlier bands, say 22
        // to 23, reads "at night".
        if (startHour >= 21 && (endHour == -1 || endHour <= 24))
            return "at night";
        // Early hours such as 1 to 4 also read "at night"; a span that matches no band, like 2 to
        // 9, gives an empty string.
        if (startHour >= 0 && (endHour == -1 || endHour <= 5))
            return "at night";
        return "";
    }
}
