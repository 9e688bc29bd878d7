/*
 * Keeps the same per-minute satellite statistics as the GNSS callback, but through the older
 * GpsStatus listener API. On each satellite-status event it fetches the current GpsStatus from the
 * tracker's LocationManager and counts the satellites it lists. That count updates min, max and
 * the running mean in SatellitesTracker, and the old window is flushed when the minute changes.
 * Started, stopped and first-fix events are ignored.
 */
package com.lorvivel.command;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;

import com.lorvivel.android.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;

@SuppressWarnings("deprecation")
public final class GpsStatusListener implements GpsStatus.Listener
{
	final SatellitesTracker tracker;

	public GpsStatusListener(SatellitesTracker tr)
	{
		this.tracker = tr;
	}

	@Override
	public void onGpsStatusChanged(int event)
	{
		switch (event)
		{
			case GpsStatus.GPS_EVENT_STARTED:
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				break;
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				try
				{
					// Passing null makes the manager build a new GpsStatus object on each call;
					// the result is kept in the tracker's static lastGpsStatus.
					tracker.lastGpsStatus = tracker.locationManager.getGpsStatus(null);
				}
				catch (SecurityException e)
				{
					Context context = tracker.contextRef.get();
					if (context != null)
					{
						Logger.getInstance(context).log(Logger.Level.ERROR, Logger.Category.UTILS, "SatellitesHandler", "registerGpsListener()", e);
					}
					tracker.lastGpsStatus = null;
				}
				if (tracker.lastGpsStatus != null)
				{
					Iterable<GpsSatellite> iSatellites = tracker.lastGpsStatus.getSatellites();
					// A null satellite list counts as zero satellites rather than skipping the
					// update.
					Iterator<GpsSatellite> it = iSatellites != null ? iSatellites.iterator() : (new ArrayList<GpsSatellite>()).iterator();
					int satellites = 0;
					// The Iterable has no size, so satellites are counted by walking it.
					while (it.hasNext())
					{
						++satellites;
						it.next();
					}

					long currentMinute = System.currentTimeMillis() / 1000 / 60;
					// For the first sample, the window opens with min at this sample and the branch
					// below then adds the sample. E.g. 8 satellites gives min 8, max 8 and
					// avg 8.
					if (tracker.windowMinute == 0)
					{// very first measurement, not a real window
						tracker.minSatellites = satellites;
						tracker.maxSatellites = 0;
						tracker.avgSatellites = 0;
						tracker.sampleCount = 0;
						tracker.windowMinute = currentMinute;
						tracker.scheduleFlush();
					}
					if (tracker.windowMinute == currentMinute)
					{
						tracker.minSatellites = Math.min(tracker.minSatellites, satellites);
						tracker.maxSatellites = Math.max(tracker.maxSatellites, satellites);
						tracker.avgSatellites = (tracker.avgSatellites * tracker.sampleCount + satellites) / (tracker.sampleCount + 1);
						++tracker.sampleCount;
					}
					else
					{
						// A new minute flushes the previous window first; then this sample alone
						// opens the next one.
						tracker.flushWindow();
						tracker.minSatellites = satellites;
						tracker.maxSatellites = satellites;
						tracker.avgSatellites = satellites;
						tracker.sampleCount = 1;
						tracker.windowMinute = currentMinute;
						tracker.scheduleFlush();
					}
				}
				break;
		}
	}
}
