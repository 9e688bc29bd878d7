/*
 * Static date and time formatting helpers built on SimpleDateFormat. Calendar is used only to turn
 * epoch milliseconds into a Date, so results follow the default time zone. The per-call methods
 * build a fresh formatter each time.
 */
package com.lorvivel.core;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormats
{
	/**
	 * Pinned to Locale.US. dateFormat and the per-call formatters use the default locale instead.
	 */
	public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");

	public static String dateTimeFormatPattern = "MMddyyyy HH:mm:ss";
	private static Date scratchDate = new Date();

	public static String formatMillis(long millis, String pattern)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return new SimpleDateFormat(pattern).format(c.getTime());
	}

	public static String formatDateTime(long millis)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return new SimpleDateFormat(dateTimeFormatPattern).format(c.getTime());
	}

	/**
	 * Formats as year, month and day digits and parses the result, giving an eight-digit int that
	 * orders the same way as the dates.
	 */
	public static int toYyyyMmDd(long millis)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return Integer.parseInt((new SimpleDateFormat("yyyyMMdd")).format(c.getTime()));
	}
}
