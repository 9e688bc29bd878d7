/*
 * Wraps a Google Play services fused-location client for one named source and keeps a static map
 * from each source to one registered instance. Callers build the client, connect it, and request
 * updates. Each location fix goes from onLocationChanged to the callback and then to the location
 * watchdog. Each constructor, build, connect, request or setter call re-registers this object
 * under its source, unless the registered entry is active or connected. That check stops a live
 * client from being displaced by a newer one. stopUpdates and clearAllLocations remove updates,
 * disconnect, and drop map entries.
 */
package com.lorvivel.gms;

import android.app.Dialog;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.lorvivel.android.service.commands.LocationAndActivityUpdatesRegistrationCommand;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.core.DialogHolderFragment;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.LocationWatchdog;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocationManager2 extends GmsBaseClient implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener{
	
	/**
	 * Keyed by source and created lazily under LOCK in the first constructor; it is null before
	 * any instance exists, so the static and map-reading methods check for null first.
	 */
	protected static ConcurrentHashMap<String, LocationManager2> instances;
	/**
	 * Guards creation of the map and the compound checks on it; clearAllLocations holding it while
	 * removePreviousRunUpdates takes it again works because Java monitors are reentrant.
	 */
	protected static final Object LOCK = new Object();
	protected GoogleApiClient apiClient;
	protected LocationRequest locationRequest;
	/**
	 * Creation time in milliseconds, used only in log lines to tell apart instances that share a
	 * source.
	 */
	protected long buildId;
	/**
	 * Starts false; isActive reads it both for this object and for the instance registered under
	 * the same source.
	 */
	protected boolean active = false;
	
	public LocationManager2(Context context, GmsCallback listener, String source){
		super(context, listener, source);
		FileLogger.getInstance(context).logMessage("Location", source + " : initiating location manager");
		
		synchronized (LOCK) {
			if (instances == null) {
				instances = new ConcurrentHashMap<String, LocationManager2>();
			}
			
			// Only the first instance for a source is inserted here; a later one is just logged,
			// but the updateInstanceInMap call at the end of the constructor may still swap it in.
			if (!instances.containsKey(this.source)) {
				instances.put(this.source, this);
				FileLogger.getInstance(context).logMessage("Location", source + " : source doesn't exist in the map, inserting it.");
			} else {
				FileLogger.getInstance(context).logMessage("Location", source + " : source exist in the map, keeping it.");
			}
		}
		 
		buildId = System.currentTimeMillis();
		locationRequest = LocationRequest.create();
		// Replaces an existing entry with this instance unless that entry is active or connected;
		// e.g. an older disconnected instance for "X" is replaced, while a connected one stays
		// registered.
		updateInstanceInMap();
	}
	
	public void buildApiClient() {
		FileLogger.getInstance(context).logMessage("Location", source + " : build id = " + buildId + " build");
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
		// Registering this object as both the connection and the failure listener routes the
		// results to onConnected and onConnectionFailed below.
		builder.addApi(LocationServices.API);
		builder.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		apiClient = builder.build();
		updateInstanceInMap();
	}	
		
	public void connect() {
		try {
			// Before buildApiClient has run, apiClient is null; the resulting exception is caught
			// and only logged, and the method carries on.
			apiClient.connect();
		} catch (Exception e) {
			FileLogger.getInstance(context).logMessage("Error", "Can't connect to googleApiClient : " + e.getMessage());
		}
	
		updateInstanceInMap();
		FileLogger.getInstance(context).logMessage("Location", source + " : " + buildId + " connect");
	}
		
	public void requestLocationUpdates() {
		StateAlertManager stateAlertSetup = StateAlertManager.getInstance();
		// If the permission check fails, nothing is registered and the map is not touched.
		if (!stateAlertSetup.handleLocationRequest(context)) {
			FileLogger.getInstance(context).logMessage("Location", "Can't requestLocationUpdates, location permission is not granted by the user");
			return;
		}
		
		try {
			// Passing this as the listener makes fixes arrive in onLocationChanged; a failure only
			// prints a stack trace.
			LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		updateInstanceInMap();
		FileLogger.getInstance(context).logMessage("Location", source + " : " + buildId + " requestLocationUpdates");
	}
	
	public void stopUpdates(boolean removeFromMap){
		try { 
			FileLogger.getInstance(context).logMessage("Location", source + " : removeUpdatesForPreviousRuns removeLocationUpdates id = " + buildId);
			// Updates are removed before disconnecting; everything shares one try block, so if
			// removal throws, the disconnect and the map removal are skipped too.
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
			apiClient.disconnect();
			// clearAllLocations passes false and removes the entry through its own iterator
			// instead.
			if (removeFromMap) {
				synchronized (LOCK) {
					instances.remove(source);
					FileLogger.getInstance(context).logMessage("Location", source + " : removeUpdatesForPreviousRuns removeLocationUpdates id = " + buildId + " removed from map as well");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public boolean isClientConnected() {
		// The null check covers instances whose client was never built; isActive relies on it for
		// registered entries.
		return (apiClient != null && apiClient.isConnected());
	}
	
	public void setNumUpdates(int num) {
		locationRequest.setNumUpdates(num);
		updateInstanceInMap();
	}
	
	public void setInterval(long interval) {
		locationRequest.setInterval(interval);
		updateInstanceInMap();
	}
	
	public void setPriority(BasePriority.PriorityLevel pLevel) {
		// The level is mapped to a LocationRequest priority through the weight of its BasePriority
		// entry.
		locationRequest.setPriority(BasePriority.getInstance().getEntry(pLevel).getWeight());
		updateInstanceInMap();
	}

	public void setFastestInterval(long interval) {
		locationRequest.setFastestInterval(interval);
		updateInstanceInMap();
	}
	
	public void setSmallestDisplacement(float d) {
		locationRequest.setSmallestDisplacement(d);
		updateInstanceInMap();
	}
	
	@Override
	public void onLocationChanged(Location location) {
		FileLogger.getInstance(context).logMessage("Location", "LocationManager : " + source + " : " + buildId + " onLocationChanged");
		dispatchLocation(location);
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		callback.onClientConnected(connectionHint);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Do nothing
	}
	 
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
			FileLogger.getInstance(context).logMessage("Error", context.getClass().getSimpleName() + "Failed connecting to LocationManager");
        // Resolution is attempted only when the context is a FragmentActivity; from any other
        // context the failure is only logged. Both branches pass 9000 as the request code that
        // comes back to that activity.
        if (connectionResult.hasResolution()) {
            try {
            	if (context instanceof FragmentActivity){
            		connectionResult.startResolutionForResult((FragmentActivity) context, 9000);
            	}
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
        	if (context instanceof FragmentActivity){
        		Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), (FragmentActivity)context, 
        				9000);
                // getErrorDialog can return null, in which case nothing is shown.
                if (dialog != null) {
                    DialogHolderFragment errorFragment = new DialogHolderFragment();
                    errorFragment.setDialog(dialog);
                    errorFragment.show(((FragmentActivity)context).getSupportFragmentManager(), "LocationSample");
                }
        	}
        }
    }
	
	protected void dispatchLocation(Location location) {
		callback.onLocationChanged2(location);
		// The callback receives each fix before the watchdog does.
		LocationWatchdog.getInstance().onLocationReceived(context, location);
	}
	
	/**
	 * Returns without logging when no map exists or it is empty; only entries whose source passes
	 * the check in removePreviousRunUpdates are stopped and removed, and the others stay
	 * registered.
	 */
	public static void clearAllLocations(Context context) {
		synchronized (LOCK) {
			if (instances == null || instances.isEmpty()) {
				return;
			}
			
			FileLogger.getInstance(context).logMessage("Location", "clearAllLocations");
			Iterator<Map.Entry<String, LocationManager2>> locationManagerSourceIterator = instances.entrySet().iterator();
			while (locationManagerSourceIterator.hasNext()) {
				Map.Entry<String, LocationManager2> locationManagerEntry = locationManagerSourceIterator.next();
				if (removePreviousRunUpdates(context, locationManagerEntry.getValue().source)) {
					// Removal goes through the iterator, because the stopUpdates call just before
					// used false and left the entry in place.
					locationManagerSourceIterator.remove();
					FileLogger.getInstance(context).logMessage("Location", locationManagerEntry.getKey() + " : removed instance from map");
				}
			}
		}
	}
	
	protected void updateInstanceInMap(){
		// isActive also checks the registered entry, so this early return keeps an active or
		// connected registered instance in place.
		if (isActive() == true) {
			return;
		}
		synchronized (LOCK) {
			if (instances == null) {
				return;
			}
			
			Iterator<Map.Entry<String, LocationManager2>> locationManagerSourceIterator = instances.entrySet().iterator();
			while (locationManagerSourceIterator.hasNext()) {
				Map.Entry<String, LocationManager2> locationManagerEntry = locationManagerSourceIterator.next();
				// setValue only replaces a key that is already present; a source removed earlier,
				// e.g. by stopUpdates(true), is not re-added here.
				if (source.equals(locationManagerEntry.getKey())) {
					locationManagerEntry.setValue(this);
					break;
				}
			}
		}
	}
	
	protected boolean isActive() {
		synchronized (LOCK) {
			// True when this object's flag is set, or the instance registered for the same source
			// has its flag set or a connected client.
			return active 
					 || (instances != null && instances.get(source) != null && (instances.get(source).active == true || instances.get(source).isClientConnected())); 
		}			
	}
	
	private static boolean removePreviousRunUpdates(Context context, String source) {
		synchronized (LOCK) {
			FileLogger.getInstance(context).logMessage("Location", source + " : removeUpdatesForPreviousRuns");
			LocationManager2 currentInstance = instances.get(source);
			// Uses a substring match, so a source such as
			// "LocationAndActivityUpdatesRegistrationCommand#1" qualifies.
			if (currentInstance != null && currentInstance.source.contains(LocationAndActivityUpdatesRegistrationCommand.class.getSimpleName())) {
				FileLogger.getInstance(context).logMessage("Location", source + " : removeUpdatesForPreviousRuns current instance exists");
				// false leaves the map removal to the caller's iterator.
				currentInstance.stopUpdates(false);
				return true;
			} else {
				FileLogger.getInstance(context).logMessage("Location", source + " : removeUpdatesForPreviousRuns current instance doesn't exist");
			}
			return false;
		}
	}
}
