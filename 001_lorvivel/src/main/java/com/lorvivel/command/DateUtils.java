/*
 * Static date and time helpers: shared formatters and format patterns, timestamp formatting,
 * checks for whether a time lies within today or the last five minutes, and conversion from
 * boot-relative nanoseconds to epoch milliseconds. Each method reads the current clock itself and
 * keeps no state between calls.
 */
package com.lorvivel.command;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    /**
     * No Locale is passed, so this formatter uses the device's default locale, unlike timeFormat.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
    /**
     * This is only a pattern string, not a formatter; formatDateTime builds a new SimpleDateFormat
     * from it on every call.
     */
    public static String dateTimeFormat = "MMddyyyy HH:mm:ss";
    private static Date date = new Date();

    public static String formatWithPattern(long time, String fmt) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // A new formatter per call, in the default locale and time zone, so no formatter state is
        // shared between callers.
        return new SimpleDateFormat(fmt).format(cal.getTime());
    }

    public static String formatDateTime(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return new SimpleDateFormat(dateTimeFormat).format(cal.getTime());
    }

    public static boolean isToday(long time) {
        long now = System.currentTimeMillis();
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTimeInMillis(now);
        // Fields 11, 12 and 13 are Calendar.HOUR_OF_DAY, MINUTE and SECOND. Milliseconds are not
        // reset, so at 14:30:12.345 the lower bound becomes 00:00:01.345 and the upper bound below
        // becomes 23:59:59.345; times between midnight and that lower bound count as not today.
        nowCalendar.set(11, 0);
        nowCalendar.set(12, 0);
        nowCalendar.set(13, 1);
        if (time < nowCalendar.getTimeInMillis()) {
            return false;
        }
        now = System.currentTimeMillis();
        nowCalendar = Calendar.getInstance();
        nowCalendar.setTimeInMillis(now);
        nowCalendar.set(11, 23);
        nowCalendar.set(12, 59);
        nowCalendar.set(13, 59);
        if (time > nowCalendar.getTimeInMillis()) {
            return false;
        }
        return true;
    }

    /**
     * Converts a timestamp given in {@link SystemClock#elapsedRealtimeNanos()} nanoseconds into
     * epoch milliseconds, using the current offset between the wall clock and the time since boot.
     */
    public static long elapsedNanosToEpochMillis(long elapsedRealtimeNanos) {
        long epochBoot = SystemClock.elapsedRealtime();
        long epochNow = System.currentTimeMillis();
        // Wall time minus time since boot gives the wall time at boot, and the nanoseconds are
        // truncated to milliseconds and added. Example: now 1,000,000 ms, elapsed 400,000 ms,
        // event 300,000,000,000 ns gives 600,000 + 300,000 = 900,000.
        long epochNowNanos = epochNow - epochBoot + elapsedRealtimeNanos / 1000000;
        return epochNowNanos;
    }

    public static boolean isWithinLastFiveMinutes(long timeStart) {
        Calendar date = Calendar.getInstance();
        long timeNow = date.getTimeInMillis();
        // 300000 ms is five minutes, with the limit inclusive; a timeStart equal to now or in the
        // future returns false.
        if (timeNow > timeStart && timeNow - timeStart <= 300000) {
            return true;
        }
        return false;
    }

    public static long nowSeconds() {
        // Integer division drops the milliseconds, so 1,999 ms gives 1 second.
        return System.currentTimeMillis() / 1000;
    }
}
