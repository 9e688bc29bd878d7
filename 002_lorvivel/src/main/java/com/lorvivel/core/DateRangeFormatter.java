/*
 * Turns an optional start and end date into a phrase: "on", "between … and …", "starting" or
 * "before", followed by dates in the default locale's date format. A null date, or one within a
 * day of either end of the Date range, counts as an open end. Two open ends return the caller's
 * text.
 */
package com.lorvivel.core;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Formats start date and end date in a human-readable string format.
 */
public class DateRangeFormatter {

  public static String formatDateRange(Date startDate, Date endDate, String unboundedText) {
    // The checks run in a fixed order: both ends open first, then same day. Two bounded dates on
    // one calendar day therefore print once with "on" instead of as a "between" pair.
    if (isUnboundedStart(startDate) && isUnboundedEnd(endDate)) {
      return unboundedText;
    } else if (isSameDay(startDate, endDate)) {
      return "on " + formatDate(startDate);
    } else if (!isUnboundedStart(startDate) && !isUnboundedEnd(endDate)) {
      return "between " + formatDate(startDate) + " and " + formatDate(endDate);
    } else if (!isUnboundedStart(startDate) && isUnboundedEnd(endDate)) {
      return "starting " + formatDate(startDate);
    } else if (isUnboundedStart(startDate) && !isUnboundedEnd(endDate)) {
      return "before " + formatDate(endDate);
    }

    return unboundedText;
  }

  /**
   * Determines whether two date instances represent the exact same day
   */
  private static boolean isSameDay(Date date1, Date date2) {
    if (date1 == null || date2 == null) {
      return false;
    }

    // Compares year and day of year in the default time zone, so the time of day is ignored. A
    // null on either side has already made this false.
    Calendar cal1 = Calendar.getInstance();
    Calendar cal2 = Calendar.getInstance();
    cal1.setTime(date1);
    cal2.setTime(date2);
    return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
        cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
  }

  private static String formatDate(Date date) {
    return DateFormat.getDateInstance().format(date);
  }

  private static boolean isUnboundedStart(Date date) {
    return (date == null || date.getTime() <= DateUtils.DAY_IN_MILLIS); // up to epoch + 24h is unbounded.
  }

  private static boolean isUnboundedEnd(Date date) {
    // Example: an end one hour before Long.MAX_VALUE is 3,600,000 ms from the maximum. That is
    // within DAY_IN_MILLIS (86,400,000 ms), so it counts as open.
    return (date == null || (new Date(Long.MAX_VALUE).getTime() - date.getTime()) <=
        DateUtils.DAY_IN_MILLIS);
  }
}
