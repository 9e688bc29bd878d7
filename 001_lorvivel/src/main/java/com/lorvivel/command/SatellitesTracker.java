/*
 * Holds the single shared state for satellite statistics: the open minute window's min, max, mean
 * and sample count, filled in by the GPS and GNSS status listeners. flushWindow reports a window's
 * mean to the Satellites channel and logs the whole window as a gps_satellites event. A Handler
 * message posted by scheduleFlush triggers a flush unless a newer sample does so first. stop
 * removes the GPS listener and drops the handler, after which no flush is scheduled.
 */
package com.lorvivel.command;

import android.content.Context;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.ratatouille.channels.RatatouilleChannelName;
import com.lorvivel.ratatouille.channels.SatellitesChannelData;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class SatellitesTracker
{
	public interface StatsListener
	{
	}

	@SuppressWarnings("deprecation")
	static class SatelliteHandler extends Handler
	{
		/**
		 * The weak reference keeps a queued flush message from holding the tracker reachable.
		 */
		private final WeakReference<SatellitesTracker> trackerRef;

		SatelliteHandler(SatellitesTracker tracker)
		{
			this.trackerRef = new WeakReference<>(tracker);
		}

		@Override
		public void handleMessage(Message msg)
		{
			SatellitesTracker tracker = trackerRef.get();
			if (tracker != null)
			{
				tracker.flushWindow();
			}
		}
	}

	public LocationManager locationManager;
	public GpsStatus.Listener gpsListener;
	/**
	 * This field is static, so it is shared across instances; GpsStatusListener reads and writes
	 * it through the tracker.
	 */
	static GpsStatus lastGpsStatus = null;
	private static SatellitesTracker instance = null;
	/**
	 * When this soft reference has been cleared, flushWindow does nothing and the window stays
	 * open.
	 */
	public SoftReference<Context> contextRef;
	private SatelliteHandler handler;
	private StatsListener statsListener = null;
	int minSatellites = 0;
	int maxSatellites = 0;
	int sampleCount = 0;
	double avgSatellites = 0;
	/**
	 * Minutes since the epoch of the open window; 0 means no window is open and the next sample
	 * starts one.
	 */
	long windowMinute = 0;

	@SuppressWarnings("deprecation")
	public static SatellitesTracker getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new SatellitesTracker(context);
		}

		return instance;
	}

	@SuppressWarnings("deprecation")
	private SatellitesTracker(Context context)
	{
		contextRef = new SoftReference<>(context);
		handler = new SatelliteHandler(this);
	}

	void flushWindow()
	{
		// Start of the window in epoch milliseconds; for example, minute 28,000,000 gives
		// 1,680,000,000,000.
		final long timestamp = windowMinute * 60 * 1000;
		Context context = contextRef.get();
		if (context != null)
		{
			Context appContext = context.getApplicationContext();
			RatatouilleTracker ratTracker = RatatouilleTracker.getInstance(appContext);
			// The channel gets the mean truncated to an int, while the logged event below keeps
			// the full double.
			SatellitesChannelData channelData = new SatellitesChannelData((int) avgSatellites, timestamp);
			if (ratTracker.ratatouille != null)
			{
				ratTracker.ratatouille.updateChannelData(RatatouilleChannelName.Satellites, channelData, null);
			}
			else
			{
				Logger.write(ratTracker.context.getApplicationContext(), Logger.Level.ERROR, Logger.Category.DEFAULT,
						Logger.Type.RAT, "Tracker", "updateSatellitesChannelData()",
						"Ratatouille instance is null, cannot perform action");
			}
			// After stop the channel is still updated, but no event is logged and windowMinute is
			// not reset.
			if (handler == null)
			{
				return; // shutting down
			}

			// Removing message 1 keeps an already scheduled flush from running for this window
			// again.
			handler.removeMessages(1); // cancel any pending flush
			try
			{
				JSONObject satsObj = new JSONObject();
				satsObj.put("timestamp", timestamp);
				satsObj.put("min_satellites", minSatellites);
				satsObj.put("max_satellites", maxSatellites);
				satsObj.put("avg_satellites", avgSatellites);
				satsObj.put("samples", sampleCount);
				MiscEventTable.getInstance().logEvent("gps_satellites", satsObj, appContext);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			windowMinute = 0; // next update will start the new window
		}
	}

	void scheduleFlush()
	{
		if (this.handler != null)
		{
			// Seventy seconds is longer than a minute, so the delayed flush fires only after the
			// window's minute has passed, unless a sample from a new minute flushes first.
			handler.sendEmptyMessageDelayed(1, 70000);
		}
	}

	public static void stop()
	{
		if (instance != null)
		{
			if (instance.locationManager != null)
			{
				instance.locationManager.removeGpsStatusListener(instance.gpsListener);
			}

			// With handler null, scheduleFlush posts nothing and flushWindow returns before
			// logging.
			instance.handler = null;
		}
	}
}
