/*
 * Static date helpers built on Calendar in the default time zone: day bounds, formatting, today
 * and past checks, and converting elapsed-realtime nanoseconds to wall-clock milliseconds.
 */
package com.lorvivel.android.utils;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
  /**
   * timeFormat fixes Locale.US, while dateFormat uses the default locale.
   */
  public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
  public static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
  public static String dateTimeFormat = "MMddyyyy HH:mm:ss";

  private static Date cachedDate = new Date();

  /**
   * The day starts at 00:00:01, not midnight, and the millisecond field keeps the input's value.
   * Example: 14:30:12.345 becomes 00:00:01.345, so times within that first second fall before the
   * start.
   */
  public static long startOfDay(long selected) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(selected);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 1);
    return calendar.getTimeInMillis();
  }

  /**
   * The millisecond field is also kept here, so .345 gives 23:59:59.345, and later milliseconds in
   * the last second fall after the end.
   */
  public static long endOfDay(long selected) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(selected);
    calendar.set(Calendar.HOUR_OF_DAY, 23);
    calendar.set(Calendar.MINUTE, 59);
    calendar.set(Calendar.SECOND, 59);
    return calendar.getTimeInMillis();
  }

  /**
   * Builds a new formatter on each call from a SimpleDateFormat pattern, using the default locale.
   */
  public static String formatDate(long dateTime, String format) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(dateTime);
    SimpleDateFormat formatter = new SimpleDateFormat(format);
    return formatter.format(calendar.getTime());
  }

  /**
   * The pattern gives month, day and four-digit year with no separators, then 24-hour time.
   */
  public static String formatDateTime(long dateTime) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(dateTime);
    SimpleDateFormat formatter = new SimpleDateFormat(dateTimeFormat);
    return formatter.format(calendar.getTime());
  }

  /**
   * Both bounds are inclusive and use the shifted start and end described in startOfDay and
   * endOfDay.
   */
  public static boolean isToday(long timestamp) {
    return (timestamp >= DateUtils.startOfDay(System.currentTimeMillis()) && timestamp <= DateUtils.endOfDay(System.currentTimeMillis()));
  }

  // Converts an elapsed-realtime timestamp in nanoseconds to wall-clock milliseconds.
  public static long elapsedNanosToMillis(long nanos){
    // Estimates the boot time as now minus elapsedRealtime, then adds the timestamp. Example: now
    // 1 000 000 ms and uptime 200 000 ms give a boot time of 800 000 ms; 150 000 000 000 ns is 150
    // 000 ms, which yields 950 000. Integer division drops any sub-millisecond part.
    long currentTimeInMs = System.currentTimeMillis();
    long uptimeInMs = SystemClock.elapsedRealtime();
    long curtemizedTs = currentTimeInMs - uptimeInMs + (nanos / 1000000);
    return curtemizedTs;
  }

  /**
   * A timestamp equal to the current time already counts as past.
   */
  public static boolean isPast(long timestamp) {
    return Calendar.getInstance().getTimeInMillis() >= timestamp;
  }
  
}
