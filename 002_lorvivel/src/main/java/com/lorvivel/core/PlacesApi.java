/*
 * Base class for place search. Subclasses supply URL builders and JSON parsers, and the base runs
 * the GET requests on the shared Volley queue and hands parsed results to callbacks. Each callback
 * receives null both when the subclass returns no URL and when the request fails. getInstance
 * returns the PlacesSearch instance, and the state value and ResultCallback listener are kept for
 * subclasses.
 */
package com.lorvivel.core;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.object.Node2;
import com.lorvivel.android.object.PlaceInfo;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class PlacesApi {

	public static PlacesApi getInstance(Context context) {
		return PlacesSearch.getInstance2(context);
	}

	private int state = 3;

	protected abstract String buildNearbyUrl(String query);
	public abstract ArrayList<Node2> getPlaces();
	protected abstract String buildPlaceDetailsUrl(String placeId);
	public abstract void refresh();
	public abstract void onLocationChanged(Location location);
	protected abstract ArrayList<PlaceEntry> parsePlaces(JSONObject result);
	protected abstract PlaceInfo parsePlace(JSONObject result);

	private Context appContext = null;
	/**
	 * getContext returns exactly the context passed here.
	 */
	protected PlacesApi(Context context)
	{
		appContext = context;
	}
	protected Context getContext() { return appContext; }

	public void setState(Context context, int s)
	{
		state = s;

		// The broadcast carries no extras, and it is sent again even when the state value is
		// unchanged.
		Intent internalNotification = new Intent("com.lorvivel.android.ACTION_PLACES_UTIL_STATE_CHANGED");
		context.sendBroadcast(internalNotification);
	}

	private ResultCallback listener = null;
	public void setListener(ResultCallback listener)
	{
		this.listener = listener;
	}
	protected ResultCallback getListener()
	{
		return listener;
	}

	/**
	 * Each instance has its own tag, so cancelRequests drops only the requests this instance
	 * tagged.
	 */
	protected Object requestTag = new Object();

	public final void cancelRequests()
	{
		RequestQueue queue = RequestManager.getInstance(getContext()).getRequestQueue();
		queue.cancelAll(requestTag);
	}

	public interface PlacesCallback
	{
		void onPlaces(ArrayList<PlaceEntry> places);
	}

	public final void fetchPlaces(String text, final PlacesCallback callback)
	{
		String url = buildNearbyUrl(text);
		if (url == null)
		{
			// The callback runs synchronously here with the same null a network error produces, so
			// callers cannot tell the two apart.
			if (callback != null)
			{
				callback.onPlaces(null);
			}
			return;
		}

		LorvivelJsonRequest request = new LorvivelJsonRequest(PreferencesManager.getInstance(getContext()), Request.Method.GET, url, null,

			new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					// Whatever parsePlaces returns, null included, is passed on unchanged.
					ArrayList<PlaceEntry> locationEntries = parsePlaces(response);
					if (callback != null)
					{
						callback.onPlaces(locationEntries);
					}
				}
			},

			new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					if (callback != null)
					{
						callback.onPlaces(null);
					}
				}
			});

		request.setTag(requestTag);
		RequestManager.getInstance(getContext()).getRequestQueue().add(request);
	}

	public interface PlaceCallback
	{
		void onPlace(PlaceInfo locationDetails);
	}

	public final void fetchPlace(String locationId, final PlaceCallback callback)
	{
		String url = buildPlaceDetailsUrl(locationId);
		if (url == null)
		{
			if (callback != null)
			{
				callback.onPlace(null);
			}
			return;
		}

		LorvivelJsonRequest request = new LorvivelJsonRequest(PreferencesManager.getInstance(getContext()), Request.Method.GET, url, null,

			new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					PlaceInfo pi = parsePlace(response);
					if (callback != null)
					{
						callback.onPlace(pi);
					}
				}
			},

			new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					if (callback != null)
					{
						callback.onPlace(null);
					}
				}
			});

		RequestManager.getInstance(getContext()).getRequestQueue().add(request);
	}

	/**
	 * Immutable holder for one search result row.
	 */
	public static class PlaceEntry
	{
		private String title = null;
		private String subtitle = null;
		private String address = null;

		public PlaceEntry(String title, String subtitle, String address)
		{
			this.title = title;
			this.subtitle = subtitle;
			this.address = address;
		}

		public String getTitle() { return title; }
		public String getSubtitle(){ return subtitle; }
		public String getAddress(){ return address; }
	}
}
