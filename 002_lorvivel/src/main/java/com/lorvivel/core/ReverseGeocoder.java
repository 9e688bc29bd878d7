/*
 * Looks up at most one address for a coordinate pair with the platform Geocoder. It runs
 * synchronously on the calling thread and passes the result to the callback before returning. The
 * callback gets null when no geocoder is present or the lookup throws.
 */
package com.lorvivel.core;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Locale;

public class ReverseGeocoder {

	public interface AddressCallback {
		public void onAddressResult(List<Address> addresses);
	}

	private Context context;

	protected ReverseGeocoder(Context context) {
		this.context = context;
	}

	public static ReverseGeocoder create(Context context) {
		return new ReverseGeocoder(context);
	}

	public final void lookupAddress(double latitude, double longitude, AddressCallback address) {

		List<Address> addresses = null;
		try {
			if (Geocoder.isPresent()) {
				Geocoder geocoder = new Geocoder(this.context, Locale.getDefault());
				// A maximum of 1 means the list holds at most one address, or is empty when none
				// is found.
				addresses = geocoder.getFromLocation(latitude, longitude, 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (address != null) {
			address.onAddressResult(addresses);
		}
	}
}
