/*
 * Turns a date range into a short phrase such as "on", "between", "starting" or "before" plus
 * localized dates. Open ends are judged by the DateUtils2 predicates isNotAfterOneDay on start and
 * isWithinOneDayOfMax on end.
 */
package com.lorvivel.command;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class DateRangeSpec extends DateRange {
    public DateRangeSpec(JSONObject jsonCondition) throws JSONException {
        super(jsonCondition);
    }

    public DateRangeSpec() {
        super();
    }

    @Override
    public final String toString() {
        Date start = this.start;
        Date end = this.end;
        boolean sameDay = false;
        // Both ends open, as with the no-argument constructor, gives "whenever" before any date is
        // formatted.
        if (DateUtils2.isNotAfterOneDay(start) && DateUtils2.isWithinOneDayOfMax(end))
            return "whenever";

        // Null dates, possible after a failed parse, skip the same-day test.
        if (start != null && end != null) {
            Calendar s = Calendar.getInstance();
            Calendar e = Calendar.getInstance();

            s.setTime(start);
            e.setTime(end);

            // Compared in the default time zone, so a range from 02:00 to 23:00 on one local day
            // reads "on" plus that date.
            if (s.get(Calendar.YEAR) == e.get(Calendar.YEAR) &&
                    s.get(Calendar.DAY_OF_YEAR) == e.get(Calendar.DAY_OF_YEAR))
                sameDay = true;
        }

        if (sameDay)
            return "on " + DateFormat.getDateInstance().format(start);
        else if (!DateUtils2.isNotAfterOneDay(start) && !DateUtils2.isWithinOneDayOfMax(end))
            return "between " + DateFormat.getDateInstance().format(start) + " and " + DateFormat.getDateInstance().format(end);
        else if (!DateUtils2.isNotAfterOneDay(start) && DateUtils2.isWithinOneDayOfMax(end))
            return "starting " + DateFormat.getDateInstance().format(start);
        else if (DateUtils2.isNotAfterOneDay(start) && !DateUtils2.isWithinOneDayOfMax(end))
            return "before " + DateFormat.getDateInstance().format(end);
        // Reached when a date is null and no branch above matches.
        return "whenever";
    }
}
