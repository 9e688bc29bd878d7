package com.lorvivel.command;

import android.text.format.DateUtils;

import java.util.Date;

/**
 * Sanity checks for dates near the ends of the time range
 */

public final class DateUtils2 {


    /**
     *
     * @param time
     * @return true if time is null or not later than one day after the epoch
     */
    public static boolean isNotAfterOneDay(Date time)
    {
        // Exactly DAY_IN_MILLIS (86,400,000 ms after the epoch) still counts as not after; one
        // millisecond more returns false.
        if(time == null)
        {
            return true;
        }
        else if(time.getTime() > DateUtils.DAY_IN_MILLIS)
        {
            return false;
        }
        return true;
    }

    /**
     * Verify the date is not more than a day before the max date.
     * @param time
     * @return true if time is null or within one day of the max date
     */
    public static boolean isWithinOneDayOfMax(Date time){
        if(time == null)
        {
            return true;
        }
        // For a negative time the subtraction overflows to a negative value, so it also returns
        // true.
        Date maxLongDate = new Date(Long.MAX_VALUE);
        if(maxLongDate.getTime() - time.getTime() > DateUtils.DAY_IN_MILLIS)
        {
            return false;
        }
        return true;
    }


}
