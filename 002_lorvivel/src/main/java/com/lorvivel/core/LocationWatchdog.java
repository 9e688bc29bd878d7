/*
 * A single process-wide watchdog that keeps a sliding time window, in milliseconds, ending at
 * lastTimestamp. When an activity arrives, it looks for a stored location after the window start.
 * When a location arrives, it looks for a stored activity. If the event found is later than the
 * window start, lastTimestamp moves to that time plus watchdogWindow and the watchdog alarm is
 * scheduled there. lastTimestamp is the only state shared between the two callbacks, and every
 * step is written to the "ArLocWatchdog" file log.
 */
package com.lorvivel.core;

import android.content.Context;
import android.location.Location;

public class LocationWatchdog
{
    /**
     * Created lazily by the first getInstance call and then reused.
     */
    private static LocationWatchdog mInstance;
	/**
	 * The end of the window. While it is still 0, the window start is negative (minus
	 * watchdogWindow), so any stored event with a positive time passes the check below.
	 */
	private long lastTimestamp = 0;
	private LorvivelConfig timeWindow = new LorvivelConfig();

	public static LocationWatchdog getInstance()
	{
		if (mInstance == null)
            mInstance = new LocationWatchdog();
		return mInstance;
	}

	public void onActivityReceived(Context context, ActivityRecord activity)
	{
		FileLogger.getInstance(context).logMessage("ArLocWatchdog",    "----------------------------------------------------------------------------------");
		FileLogger.getInstance(context).logMessage("ArLocWatchdog",    "receivedActivity : " + activity.getType() + " " + activity.timestamp + " - " + DateFormats.formatMillis( activity.timestamp, DateFormats.dateTimeFormatPattern ) );

		// Looks up the latest location after the window start and the latest activity other than
		// the one just received. Only the location result decides the update below; the activity
		// result is only logged.
		long firstLocation = LocationLogStore.getInstance().getLatestTimestampAfter(context, getWindowStart(), 0);
		long firstActivity = RecognitionDao.getInstance().getLatestTimestampExcluding(context, getWindowStart(), activity.timestamp);

		FileLogger.getInstance(context).logMessage("ArLocWatchdog",    "firstLocation = " + firstLocation + " - " + DateFormats.formatMillis(firstLocation, DateFormats.dateTimeFormatPattern) + " firstActivity = " + DateFormats.formatMillis(firstActivity, DateFormats.dateTimeFormatPattern));

		// Only a location later than the window start moves the window. For example, with a window
		// of 600000 and lastTimestamp 5000000, the start is 4400000, and a location at 4500000
		// sets lastTimestamp to 5100000 and schedules the alarm for that time.
		if ( firstLocation != 0 && firstLocation > getWindowStart()  )
		{
			FileLogger.getInstance(context).logMessage("ArLocWatchdog","updating to firstLocation since the activity received now is later than the first location received");
			lastTimestamp = firstLocation + timeWindow.watchdogWindow ;
			ServiceScheduler.getInstance().scheduleWatchdogAlarm(context, lastTimestamp);
		}
	}

	public void onLocationReceived(Context context, Location location)
	{
		FileLogger.getInstance(context).logMessage("ArLocWatchdog",   "----------------------------------------------------------------------------------");
		FileLogger.getInstance(context).logMessage("ArLocWatchdog",   "receivedLocation : " + location.getLatitude() + "," + location.getLongitude() + " : " + location.getTime()+ " - " + DateFormats.formatMillis(location.getTime(), DateFormats.dateTimeFormatPattern));

		// The mirror of onActivityReceived: the new location's own time is passed to the location
		// query, and here the activity result decides.
		long firstLocation = LocationLogStore.getInstance().getLatestTimestampAfter(context, getWindowStart(), location.getTime());
		long firstActivity = RecognitionDao.getInstance().getLatestTimestampExcluding(context, getWindowStart(), 0);

		FileLogger.getInstance(context).logMessage("ArLocWatchdog","firstLocation = " + firstLocation + " - " + DateFormats.formatMillis(firstLocation, DateFormats.dateTimeFormatPattern) + " firstActivity = " + DateFormats.formatMillis(firstActivity, DateFormats.dateTimeFormatPattern));

		if (firstActivity!= 0 && firstActivity > getWindowStart() )
		{
			FileLogger.getInstance(context).logMessage("ArLocWatchdog","updating to firstActivity since the location received now is later than the first activity received");
			lastTimestamp = firstActivity + timeWindow.watchdogWindow ;
			ServiceScheduler.getInstance().scheduleWatchdogAlarm(context,lastTimestamp);
		}
	}

	/**
	 * Recomputed on each call from the current lastTimestamp, so it moves forward right after an
	 * update.
	 */
	private long getWindowStart()
	{
		return lastTimestamp - timeWindow.watchdogWindow ;
	}
}
