/*
 * Place helpers: a straight-line distance between coordinates, a blocking lookup that turns a
 * PlaceRequest into a Node2, and an asynchronous add that saves a node and attaches a label. When
 * no address is given, the add first reverse-geocodes one. resolvePlace uses its own PlaceInfo as
 * the monitor it waits on for the Places callback. addPlace reaches injectPlace either directly or
 * from the geocoder callback, and injectPlace reports through AddPlaceCallback from a new thread.
 */
package com.lorvivel.core;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.lorvivel.android.object.Label;
import com.lorvivel.android.object.Node2;
import com.lorvivel.android.object.PlaceInfo;
import com.lorvivel.command.PlaceRequest;
import com.lorvivel.resources.place.AddPlaceCallback;
import com.lorvivel.resources.place.PlaceNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class PlaceUtils {
	public static float distanceMeters(double sourceLatitude, double sourceLongitude, double targetLatitude, double targetLongitude) {
		float[] distanceArray = new float[1];
		// Location.distanceBetween writes the distance in meters into the first array slot.
		Location.distanceBetween(sourceLatitude, sourceLongitude, targetLatitude, targetLongitude, distanceArray);
		return distanceArray[0];
	}

	public static Node2 resolvePlace(final Context context, PlaceRequest placeRequest) {
		final PlaceInfo place = new PlaceInfo();
		// NaN marks a place that was never filled. It stays NaN if the fetch returns null or does
		// not answer in time, and the method then returns null.
		place.latitude = Double.NaN;
		
		if (TextUtils.isEmpty(placeRequest.googleId) == false) {
			PlacesApi.getInstance(context).fetchPlace(placeRequest.googleId, new PlacesApi.PlaceCallback() {
				@Override
				public void onPlace(PlaceInfo fetchedPlace) {
					if (fetchedPlace != null) {
						place.latitude = fetchedPlace.latitude;
						place.longitude = fetchedPlace.longitude;
						place.googleId = fetchedPlace.googleId;
						place.name = fetchedPlace.name;
						place.formattedAddress = fetchedPlace.formattedAddress;
					}
					synchronized (place) {
						place.notifyAll();
					}
				}
			});
		} else {
			place.latitude = placeRequest.latitude;
			place.longitude = placeRequest.longitude;
			place.formattedAddress = placeRequest.formattedAddress;
			synchronized (place) {
				place.notifyAll();
			}
		}
		// Blocks for up to 10 seconds waiting for the Places callback. If the callback finished
		// before this point, the wait ends only at the timeout, yet the copied coordinates still
		// produce a result. An interrupt ends the wait early with whatever was copied.
		if (TextUtils.isEmpty(placeRequest.googleId) == false) {
			synchronized (place) {
				try {
					place.wait(TimeUnit.SECONDS.toMillis(10));
				} catch (InterruptedException ignored) {
				}
			}
		}
		if (Double.isNaN(place.latitude)) {
			return null;
		}
		if(place == null) {
			return null;
		}
		return LorvivelHelper.toLocation(place, false);
	}

	public static void addPlace(Context context, Label label, double latitude, double longitude, String formattedAddress, String customName, AddPlaceCallback callback) {
		if (TextUtils.isEmpty(formattedAddress) == false) {
			injectPlace(context, latitude, longitude, formattedAddress, customName, label, callback);
		} else {
			ReverseGeocoder geocoder = ReverseGeocoder.create(context);
			geocoder.lookupAddress(latitude, longitude, new ReverseGeocoder.AddressCallback() {
				@Override
				public void onAddressResult(List<Address> addresses) {
					String extractedFormattedAddress = "";
					if (addresses != null && addresses.isEmpty() == false) {
						int maxAddressLineIndex = addresses.get(0).getMaxAddressLineIndex();
						if (maxAddressLineIndex >= 0) {
							String addressLine;
							String seperator = ", ";
							for(int i = 0; i<=maxAddressLineIndex; i++) {
								addressLine = addresses.get(0).getAddressLine(i);
								extractedFormattedAddress += addressLine + seperator;
							}

							extractedFormattedAddress = extractedFormattedAddress.substring(0, extractedFormattedAddress.length() - seperator.length());
							injectPlace(context, latitude, longitude, extractedFormattedAddress, customName, label, callback);
							return;
						}
					}
					// Reached when geocoding returns no address or an address with no lines; the
					// callback then gets onFailure.
					Log.w(this.getClass().getSimpleName(), "Acme error : Can't fetch data from google api.");
					callback.onFailure();
				}
			});
		}
	}
	
	private static void injectPlace(final Context context, double latitude, double longitude, String formattedAddress, String customName, final Label label, final AddPlaceCallback callback) {
		PlaceInfo place = new PlaceInfo();
		place.latitude = latitude;
		place.longitude = longitude;
		place.customName = customName;
		place.formattedAddress = formattedAddress;
		
		final Node2 node = LorvivelHelper.toLocation(place, true);

		final ArrayList<Label> labels = new ArrayList<Label>();
		labels.add(label);
		
		node.labels = labels;
		
		// Saving and labelling run on a new thread, so onSuccess and onFailure are called there,
		// not on the caller's thread.
		new Thread(new Runnable() {
            @Override
            public void run() {
        		Node2 createdNode = ServiceScheduler.getInstance().saveNode(context, node, "inject_by_developer");
        		
        		if (createdNode != null) {
        			// Whatever attachLabelToPlace returns, the label list is reassigned to the
        			// saved node and stored through NodeTable before onSuccess gets a PlaceNode
        			// built from the saved node.
        			PlaceLabelRequest.attachLabelToPlace(context, createdNode, label);
        			createdNode.labels = labels;
        			NodeTable.getInstance(context).updateNode(context, createdNode);
        			PlaceNode placeNode = new PlaceNode(createdNode.address, createdNode.lorvivelId, createdNode.createdAt);
        			callback.onSuccess(placeNode);
        		} else {
        			callback.onFailure();
        		}
            }
        }).start();
	}
}
