/*
 * Gathers GNSS satellite counts into per-minute statistics and answers bound clients that wait
 * once for a satellite status. onCreate, when location permission is held, registers a GnssStatus
 * callback and connects a LocationManager2 client, set up in onClientConnected. Each satellite
 * callback updates the static lastFixTime and lastGpsStatus, folds the count into the current
 * minute's min, max and mean, and writes a gps_satellites event when the minute changes or a
 * 70-second handler timeout fires. LocalBinder.startGpsRequest runs a worker thread that keeps GPS
 * requested for up to 10 seconds; the satellite callback answers with onGpsStatus and interrupts
 * it, otherwise the client gets onGpsTimeout.
 */
package com.lorvivel.android.service;

import android.Manifest;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.gms.BasePriority;
import com.lorvivel.gms.GmsCallback;
import com.lorvivel.gms.LocationManager2;
import com.lorvivel.core.ApiConfig;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.MiscEventTable;

import org.json.JSONException;
import org.json.JSONObject;

public class GPSListenerService extends Service implements GmsCallback {

	/**
	 * Aggregate for the minute in sampleMinute; 0 there means no minute is open, and
	 * flushSatelliteStats sets it back to 0.
	 */
	private int minSatellites = 0;
	private int maxSatellites = 0;
	private int sampleCount = 0;
	private double avgSatellites = 0;
	private long sampleMinute = 0;

	/**
	 * Static, so other classes read them through the getters without binding; every satellite
	 * callback sets them and nothing clears them.
	 */
	private static long lastFixTime = 0;
	private static GnssStatus lastGpsStatus = null;

	public static GnssStatus getLastGpsStatus() {
		return lastGpsStatus;
	}

	public static long getLastFixTime() {
		return lastFixTime;
	}


	private LocationManager locationManager;
	private GnssStatus.Callback gpsStatusListener;
	private LocationManager2 gmsClient;

	private Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				flushSatelliteStats();
			}
		}
	};

	/**
	 * True once any satellite callback has run in this process, however long ago, since
	 * lastFixTime is never reset.
	 */
	public static boolean hasRecentFix() {
		return lastFixTime > 0;
	}

	/**
	 * The binding lasts for a single request: either callback unbinds it.
	 */
	public static void bindGpsService(final Context context) {
		Intent gpsListenerIntent = new Intent(context, GPSListenerService.class);
		context.bindService(gpsListenerIntent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				GPSListenerService.LocalBinder gpsServiceBinder = (GPSListenerService.LocalBinder) service;
				gpsServiceBinder.startGpsRequest(new GpsStatusCallback() {
					@Override
					public void onGpsStatus(GnssStatus status) {
						int satellites = status.getSatelliteCount();
						Log.v("GpsStateRequest", "GpsState received [visible Satellites:" + satellites + ", timestamp:" + getLastFixTime() + "]");
						unbind();
					}

					@Override
					public void onGpsTimeout() {
						Log.v("GpsStateRequest", "GpsState NOT received [timeout]");
						unbind();
					}
				});

			}

			@Override
			public void onServiceDisconnected(ComponentName name) {

			}

			// unbindService throws when the connection is no longer bound; the exception is
			// printed, not thrown on.
			private void unbind() {
				try{
					context.unbindService(this);
				}catch(Exception e){
					e.printStackTrace();
				}

			}
		}, Context.BIND_AUTO_CREATE);
	}

	public interface GpsStatusCallback {
		void onGpsStatus(GnssStatus status);
		void onGpsTimeout();
	}

	/**
	 * Shared by the caller, the worker thread and the satellite callback; a thread clears them
	 * only while it is still the one in gpsRequestThread, so a replaced thread cannot wipe a newer
	 * request.
	 */
	private GpsStatusCallback gpsStatusCallback = null;
	private Thread gpsRequestThread = null;
	private LocationListener locationListener = null;
	private LocalBinder  binder =null;
	public class LocalBinder extends Binder {
		/**
		 * Creating the binder also creates the service's locationListener, whose methods are
		 * empty; its GPS request only keeps the provider running while satellite status is
		 * awaited.
		 */
		private LocalBinder(){
			locationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {

				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {

				}

				@Override
				public void onProviderEnabled(String provider) {

				}

				@Override
				public void onProviderDisabled(String provider) {

				}
			};
		}
		/**
		 * gpsRequestThread and gpsStatusCallback are replaced before the old thread is interrupted
		 * and its callback told onGpsTimeout, so that thread's finally block sees it is no longer
		 * current and leaves the new state alone.
		 */
		public void startGpsRequest(final GpsStatusCallback callback) {
			GpsStatusCallback previousCallback = GPSListenerService.this.gpsStatusCallback;
			Thread previousThread = gpsRequestThread;
			gpsRequestThread = new Thread(new Runnable() {
				@Override
				public void run() {
					LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					if(!StateAlertManager.getInstance().handleLocationRequest(getApplicationContext()))
					{
						FileLogger.getInstance(getApplicationContext()).logMessage("Location", "Can't requestGpsState, location permission is not granted by the user");
						if(gpsRequestThread==Thread.currentThread()){
							gpsStatusCallback = null;
							gpsRequestThread = null;
						}
						callback.onGpsTimeout();
						return;
					}
					if(locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1000, locationListener, Looper.getMainLooper());
					}
					try {
						// Interruption by a satellite answer or a newer request returns without a
						// timeout call; finally still runs.
						Thread.sleep(10000);
						GpsStatusCallback pending = gpsStatusCallback;
						if(pending!=null && gpsRequestThread==Thread.currentThread()){
							pending.onGpsTimeout();
						}
					} catch (InterruptedException e) {
						return;
					} finally {
						// After a satellite answer this thread is still current, so it removes the
						// updates and clears the state here.
						if(gpsRequestThread==Thread.currentThread()){
							locManager.removeUpdates(locationListener);
							gpsStatusCallback = null;
							gpsRequestThread = null;
						}
					}
				}
			},this.getClass().getSimpleName());
			GPSListenerService.this.gpsStatusCallback = callback;
			if(previousThread!=null)
				previousThread.interrupt();
			if(previousCallback!=null)
				previousCallback.onGpsTimeout();
			gpsRequestThread.start();



		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if(!StateAlertManager.getInstance().handleLocationRequest(getApplicationContext()))
		{
			FileLogger.getInstance(getApplicationContext()).logMessage("Location", "Can't requestGpsState, location permission is not granted by the user");
		}
		else
		{
			LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locManager.removeUpdates(locationListener);
		}
		// Returning false means onRebind is not called for later binds.
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Lazy creation keeps one binder, and so one locationListener, for the service's life.
		if (binder == null) {
			binder = new LocalBinder();
		}
		return binder;
	}


	@Override
	public void onCreate() {
		super.onCreate();

		// check permission
		if(!StateAlertManager.getInstance().handleLocationRequest(getApplicationContext()))
		{
			Log.w(this.getClass().getSimpleName(), "Location permission is not granted by the user");
			return;
		}

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		gpsStatusListener = new GnssStatus.Callback() {
			@Override
			public void onSatelliteStatusChanged(GnssStatus status) {
				lastFixTime = System.currentTimeMillis();
				lastGpsStatus = status;

				int total = 0;
				if(lastGpsStatus!=null) {
					total = lastGpsStatus.getSatelliteCount();
					// Only a status with at least one satellite answers a waiting request; the
					// interrupt ends the worker's wait and its finally clears the callback.
					if(total>0){
						GpsStatusCallback pendingCallback = gpsStatusCallback;
						if(pendingCallback!=null){
							pendingCallback.onGpsStatus(lastGpsStatus);
						}

						Thread pendingThread = gpsRequestThread;
						if(pendingThread!=null)
							pendingThread.interrupt();
					}
					long currMinute = System.currentTimeMillis()/1000/60;



					// Example: a first callback with 7 satellites sets min 7, max 0, mean 0, count
					// 0, then the same-minute branch below gives min 7, max 7, mean (0*0+7)/1 = 7,
					// count 1.
					if (sampleMinute == 0) {
						minSatellites = total;
						maxSatellites = 0;
						avgSatellites = 0;
						sampleCount = 0;
						sampleMinute = currMinute;
						scheduleFlush();
					}
					if (ApiConfig.debugMode)
						Log.v("GPSListenerService", "minute=" + sampleMinute * 60 * 1000 + ",total=" + total + ",min=" + minSatellites + ",max=" + maxSatellites +
								",avg=" + avgSatellites + ",samples=" + (sampleCount+1) + ")");
					if (sampleMinute == currMinute) {
						// same minute
						minSatellites = Math.min(minSatellites, total);
						maxSatellites = Math.max(maxSatellites, total);
						// With mean 7 over 1 sample, a reading of 9 gives (7*1+9)/2 = 8 over 2
						// samples.
						avgSatellites = ((avgSatellites * sampleCount) + total) / (sampleCount+1);
						++sampleCount;
					}
					else {
						// new minute. flush
						flushSatelliteStats();
						minSatellites = total;
						maxSatellites = total;
						avgSatellites = total;
						sampleCount = 1;
						sampleMinute = currMinute;
						scheduleFlush();
					}
				}
			}
		};

		// registerGnssStatusCallback needs ACCESS_FINE_LOCATION; without it the callback is never
		// registered and no GMS client is made.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		locationManager.registerGnssStatusCallback(gpsStatusListener);

		gmsClient = new LocationManager2(getApplicationContext(), this, this.getClass().getSimpleName());
		gmsClient.buildApiClient();
		gmsClient.connect();
	}

	/**
	 * The timestamp is the minute's start in epoch milliseconds; a null handler, set by
	 * releaseGps, makes the call do nothing.
	 */
	private void flushSatelliteStats() {
		if (timeoutHandler == null)
			return;
		timeoutHandler.removeMessages(1);
		try {
			JSONObject stats = new JSONObject();
			stats.put("timestamp", sampleMinute * 60 * 1000);
			stats.put("min_satellites", minSatellites);
			stats.put("max_satellites", maxSatellites);
			stats.put("avg_satellites", avgSatellites);
			stats.put("samples", sampleCount);
			MiscEventTable.getInstance().insertEvent("gps_satellites", stats, getApplicationContext());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sampleMinute = 0;
	}

	/**
	 * 70 s is longer than a minute, so a minute with no later callback is still written.
	 */
	private void scheduleFlush() {
		if (timeoutHandler != null)
			timeoutHandler.sendEmptyMessageDelayed(1, 70 * 1000);
	}

	@Override
	public void onDestroy() {
		releaseGps();
		super.onDestroy();
	}

	private void releaseGps() {
		if (locationManager != null)
			locationManager.unregisterGnssStatusCallback(gpsStatusListener);
		if (gmsClient != null)
			gmsClient.stopUpdates(true);

		// A queued flush message still reaches handleMessage, but flushSatelliteStats then stops
		// at its null check.
		timeoutHandler = null;
	}

	@Override
	public void onClientConnected(Bundle connectionHint) {
		// Updates every 5000 ms, no faster than 1000 ms, for any movement, at PRIORITY_NO_POWER.
		gmsClient.setPriority(BasePriority.PriorityLevel.PRIORITY_NO_POWER);
		gmsClient.setInterval(5000);
		gmsClient.setFastestInterval(1000);
		gmsClient.setSmallestDisplacement(0);
		gmsClient.requestLocationUpdates();
	}

	@Override
	public void onClientReady(Bundle connectionHint) {

	}

	@Override
	public void onLocationChanged2(Location location) {

	}
}
