/*
 * Stops continuous location updates as an offline-only command, and acts as the GMS callback that
 * starts those updates and forwards each fix. The Intent constructor builds and connects a
 * LocationManager2 at once. onClientConnected then requests updates, or builds the client if it is
 * still missing. Each fix reaching onLocationChanged2 has its time corrected and is sent to
 * LocationUpdatesIntentService as a continuous-source update. The static
 * restartLocationIfNecessary2 uses the last stored location and the last registration time to
 * decide whether to clear stored locations and start the given service class.
 */
package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.LocationsLoggingTableHandler;
import com.lorvivel.android.object.GeoLocation;
import com.lorvivel.android.service.LocationUpdatesIntentService;
import com.lorvivel.android.utils.DateUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.utils.Logger.Category;
import com.lorvivel.android.utils.Logger.Level;
import com.lorvivel.android.utils.Logger.Type;
import com.lorvivel.gms.BasePriority;
import com.lorvivel.gms.GmsCallback;
import com.lorvivel.gms.LocationManager2;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationRegistrationCommand extends ServiceCommand implements GmsCallback {
	/**
	 * This stays null after the JSON constructor, which does not build the client;
	 * onClientConnected builds it in that case.
	 */
	private LocationManager2 locationClient;

	public LocationRegistrationCommand(final Context appContext,
			final Intent params) {
		super(appContext, params);
		initLocationClient();
	}

	public LocationRegistrationCommand(final Context appContext,
			final JSONObject json) {
		super(appContext, json);
	}

	@Override
	public boolean runsOnline() {
		return false;
	}

	@Override
	public boolean runsOffline() {
		return true;
	}

	@Override
	public void executeOnline2() {

	}

	@Override
	public void executeOffline() {
		locationClient.stopUpdates(true);
	}

	@Override
	protected void fillJson(JSONObject jsonObject) throws JSONException {

	}

	@Override
	public boolean requiresAuthentication() {
		return false;
	}

	@Override
	public void onClientConnected(Bundle connectionHint) {
		// A connect callback with no client builds and connects one instead of requesting updates.
		// The connect callback of that new client then requests them.
		if (locationClient == null) {
			initLocationClient();
		} else {
			locationClient.requestLocationUpdates();
		}

	}

	private void initLocationClient() {
		locationClient = new LocationManager2(context,
				this, this.getClass().getSimpleName());
		// Interval and fastest interval are both the listener's locationUpdateInterval, so fixes are
		// requested at that single rate.
		locationClient.setInterval(LorvivelManager.getInstance()
				.getListener().locationUpdateInterval);
		locationClient.setPriority(BasePriority.PriorityLevel.PRIORITY_BALANCED_POWER_ACCURACY);
		locationClient.setFastestInterval(LorvivelManager.getInstance()
				.getListener().locationUpdateInterval);
		// buildApiClient runs before connect, so connect acts on the client just built.
		locationClient.buildApiClient();
		locationClient.connect();

	}

	public static void restartLocationIfNecessary2(Context context, Class lorvivelServiceIntent) {
		GeoLocation location = LocationUpdatesIntentService
				.getLastLocation(context);
		long lastLocationRegistrationTime = SettingsStore.getInstance(context)
				.getLastLocationRegistrationTime();
		// A restart is needed when there is no stored location. It is also needed when the last
		// fix is stale and the last registration is also at least five minutes old.
		boolean restartNecessary = location == null
				|| LocationRegistrationCommand.isLocationStale(
						location.getTimestamp(),
						lastLocationRegistrationTime);

		if (restartNecessary) {
			LocationManager2.clearAllLocations(context);
			// The registration time is stamped before the service starts. When a location exists,
			// a call within the next five minutes therefore sees a recent registration and does
			// not restart again.
			SettingsStore.getInstance(context)
					.setLastLocationRegistrationTime(System.currentTimeMillis());
			Intent intent = new Intent(context, lorvivelServiceIntent);
			intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 21);
			context.startService(intent);
		}

		Logger.log(context.getApplicationContext(),
				Level.DEBUG, Category.COMMAND,
				Type.LOCATION, "LocationRegistrationCommand",
				"restartLocationIfNecessary()", "restartNecessary: "
						+ restartNecessary);

	}

	private static boolean isLocationStale(long lastLocationTime,
			long lastLocationRegistrationTime) {
		long currentTime = System.currentTimeMillis();
		// Math.abs lets a fix stamped in the future count as stale by its distance from now. The
		// registration check has no abs, so a registration time in the future never counts as
		// stale.
		boolean isStaleTimestamp = Math.abs(currentTime - lastLocationTime) >= Consts.interval25Minutes;
		// 5 minutes
		boolean isStaleRegistrationTimestamp = currentTime
				- lastLocationRegistrationTime >= 300000L;
		return isStaleTimestamp && isStaleRegistrationTimestamp;
	}

	@Override
	public void onLocationChanged2(Location location) {
		long timestamp = location.getTime();
		logger.logEvent(Level.DEBUG, Category.COMMAND, Type.LOCATION, "LocationRegistrationCommand", "onLocationChanged()", null );
		// On API 17 and later, a fix whose time is not in the past is restamped from its
		// elapsed-realtime nanos converted to millis. On older versions the time is kept as
		// delivered.
		if (Build.VERSION.SDK_INT >= 17) {
			if (!DateUtils.isPast(timestamp)) {
				timestamp = DateUtils
						.elapsedNanosToMillis(location.getElapsedRealtimeNanos());
			}
			location.setTime(timestamp);
		}

		Intent i = new Intent(context,
				LocationUpdatesIntentService.class);
		// The source, a description string and the Location itself travel to the intent service as
		// extras.
		i.putExtra("LOCATION_UPDATE_SOURCE",
				LocationsLoggingTableHandler.LocationSource.continuous);
		i.putExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE_SOURCE",
				"LocationAndActivityUpdatesRegistrationCommand : onLocationChanged");
		i.putExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE", location);

		context.startService(i);
	}

	@Override
	public void onClientReady(Bundle connectionHint) {
	}
}
