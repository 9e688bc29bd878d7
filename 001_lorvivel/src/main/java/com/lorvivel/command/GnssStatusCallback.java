/*
 * Feeds each GNSS satellite status update into the shared per-minute window kept in
 * SatellitesTracker, counting satellites with getSatelliteCount. When the minute changes,
 * flushWindow writes out the previous window and a new one opens. Each new window schedules a
 * delayed flush in case no later sample arrives.
 */
package com.lorvivel.command;

import android.annotation.TargetApi;
import android.location.GnssStatus;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.N)
public final class GnssStatusCallback extends GnssStatus.Callback
{
	final SatellitesTracker tracker;

	public GnssStatusCallback(SatellitesTracker tr)
	{
		this.tracker = tr;
	}

	@Override
	public void onStarted()
	{
		super.onStarted();
	}

	@Override
	public void onStopped()
	{
		super.onStopped();
	}

	@Override
	public void onFirstFix(int ttffMillis)
	{
		super.onFirstFix(ttffMillis);
	}

	@Override
	public void onSatelliteStatusChanged(GnssStatus status)
	{
		super.onSatelliteStatusChanged(status);
		if (status != null)
		{
			int satellites = status.getSatelliteCount();

			// This is minutes since the epoch, so two samples share a window only when they fall
			// in the same wall-clock minute.
			long currentMinute = System.currentTimeMillis() / 1000 / 60;
			// For the first sample, the window opens with min at this sample and the branch below
			// adds the sample.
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
				// The running mean needs no stored samples: with avg 8 over 2 samples and a new
				// count of 11, avg becomes (16 + 11) / 3 = 9.
				tracker.avgSatellites = (tracker.avgSatellites * tracker.sampleCount + satellites) / (tracker.sampleCount + 1);
				++tracker.sampleCount;
			}
			else
			{
				// The minute changed before the delayed flush fired, so the old window is written
				// now and the new one starts with this single sample.
				tracker.flushWindow();
				tracker.minSatellites = satellites;
				tracker.maxSatellites = satellites;
				tracker.avgSatellites = satellites;
				tracker.sampleCount = 1;
				tracker.windowMinute = currentMinute;
				tracker.scheduleFlush();
			}
		}
	}
}
