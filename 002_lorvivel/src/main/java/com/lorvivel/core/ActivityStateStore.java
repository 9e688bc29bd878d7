/*
 * Converts a FeaturesPerMinute snapshot to and from a flat JSONObject, and reloads a saved
 * snapshot from the "savedState" preference string. fromJson reads every key with an opt* default,
 * so a missing key becomes null, 0 or false instead of throwing, and toJson writes the same keys
 * back. Keys that are left out on write therefore come back as those defaults on read. The
 * subactivity list is written as an array of name/confidence objects, and each element is handed
 * to the ActivityRecord constructor on read.
 */
package com.lorvivel.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the application context for preference access and exposes it through a lazily created
 * single instance.
 */
public class ActivityStateStore {

	private Context context;
	private static ActivityStateStore instance;

	private ActivityStateStore(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Rebuilds a snapshot field by field from a JSON object produced by toJson. It needs no
	 * instance, only a context for the ActivityRecord constructor.
	 */
	public static FeaturesPerMinute fromJson(Context context, JSONObject from) {
		FeaturesPerMinute savedState = new FeaturesPerMinute();
		String arLast = from.optString("arLast", null);
		savedState.setArLast(arLast);
		String arState = from.optString("arState", null);
		savedState.setArState(arState);
		int arAge = from.optInt("arAge", 0);
		savedState.setArAge(arAge);

		double lastLat = from.optDouble("lastLat", 0);
		savedState.setLastLat(lastLat);

		double lastLon = from.optDouble("lastLon", 0);
		savedState.setLastLon(lastLon);

		String geologState = from.optString("geologState", null);
		savedState.setGeologState(geologState);
		int geologAge = from.optInt("geologAge", 0);
		savedState.setGeologAge(geologAge);

		String commuteDetectorState = from.optString("commuteDetectorState", null);
		savedState.setCommuteDetectorState(commuteDetectorState);

		String lastMac = from.optString("lastMac", null);
		savedState.setLastMac(lastMac);

		String networkFeatue = from.optString("networkFeature", null);
		savedState.setNetworkFeature(networkFeatue);

		String lastNetwork = from.optString("lastNetwork", null);
		savedState.setLastNetwork(lastNetwork);

		String routerStateType = from.optString("routerStateType", null);
		savedState.setRouterStateType(routerStateType);

		int routerAge = from.optInt("routerAge", 0);
		savedState.setRouterAge(routerAge);

		long featuresPerMinuteSensorDataTimestamp = from.optLong("timestamp", 0);
		savedState.setTimestamp(featuresPerMinuteSensorDataTimestamp);

		// Uses the one-argument opt forms, which default to false and 0 the same way the
		// two-argument forms around them do.
		boolean isTriggered = from.optBoolean("isTriggered");
		savedState.setTriggered(isTriggered);

		int diffFromPrevious = from.optInt("diffFromPrevious");
		savedState.setDiffFromPrevious(diffFromPrevious);

		// Unlike the other string keys, this has no null fallback, so a missing phoneFeature
		// becomes an empty string rather than null.
		String phoneFeature = from.optString("phoneFeature");
		savedState.setPhoneFeature(phoneFeature);

		String arFeature = from.optString("arFeature", null);
		savedState.setArFeature(arFeature);

		double latFeature = from.optDouble("latFeature", 0);
		savedState.setLatFeature(latFeature);

		double lonFeature = from.optDouble("lonFeature", 0);
		savedState.setLonFeature(lonFeature);

		double locationFeatureAccuracy = from.optDouble("locationFeatureAccuracy", 0);
		savedState.setLocationFeatureAccuracy(locationFeatureAccuracy);

		long locationFeatureTimestamp = from.optLong("locationFeatureTimestamp", 0);
		savedState.setLocationFeatureTimestamp(locationFeatureTimestamp);

		String macAddressFeature = from.optString("macAddressFeature", null);
		savedState.setMacAddressFeature(macAddressFeature);

		boolean isCharged = from.optBoolean("isCharged", false);
		savedState.setCharged(isCharged);

		double confidence = from.optDouble("confidence", 0);
		savedState.setConfidence(confidence);

		String result = from.optString("result", null);
		savedState.setResult(result);

		String btMacAddressFeature = from.optString("btMacAddressFeature", null);
		savedState.setBtMacAddressFeature(btMacAddressFeature);

		long mobileTimestamp = from.optLong("mobileTimestamp", 0);
		savedState.setMobileTimestamp(mobileTimestamp);

		int date = from.optInt("date", 0);
		savedState.setDate(date);

		// The key is named lastTriggeredBy but fills the extraInfo field, matching the key toJson
		// writes for getExtraInfo.
		String lastTriggeredBy = from.optString("lastTriggeredBy", null);
		savedState.setExtraInfo(lastTriggeredBy);

		JSONArray savedSubactivityArray = from.optJSONArray("subActivityList");
		// An absent array leaves this list empty rather than null, so the setter always receives a
		// list.
		List subActivityList = new ArrayList();

		if (savedSubactivityArray != null) {
			for (int i = 0; i < savedSubactivityArray.length(); i++) {
				JSONObject act = null;
				// An element that is not an object, or whose record construction throws
				// JSONException, is logged and skipped. The remaining elements are still read.
				try {
					act = savedSubactivityArray.getJSONObject(i);

					subActivityList.add(new ActivityRecord(context, act));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		savedState.setSubActivityList(subActivityList);
		return savedState;
	}

	/**
	 * Returns null both when nothing was ever saved and when the stored string is not valid JSON.
	 * Otherwise it returns the result of fromJson.
	 */
	public FeaturesPerMinute loadSavedState() {
		FeaturesPerMinute savedState = null;
		String sa = PreferencesManager.getInstance(context).getPreferences().getString("savedState", null);
		if (sa != null) {
			savedState = new FeaturesPerMinute();
			JSONObject from = null;
			try {
				from = new JSONObject(sa);

				savedState = fromJson(context, from);

			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
		return savedState;
	}

	/**
	 * Returns null if any top-level put throws. In that case nothing partial is handed back.
	 */
	public static JSONObject toJson(Context ctx, FeaturesPerMinute host) {
		JSONObject to = new JSONObject();

		try {
			// A null value passed to put removes the key instead of storing null, so null strings
			// are simply absent and fromJson reads them back as null.
			to.put("arLast", host.getArLast());
			to.put("arState", host.getArState());
			to.put("arAge", host.getArAge());

			// JSONObject rejects NaN with an exception, which would make the whole method return
			// null. Skipping the key avoids that, and fromJson then reads the coordinate as 0. For
			// example, a NaN lastLat is saved without the key and reloads as 0.0.
			Double lastLat = host.getLastLat();
			if (lastLat != null && !Double.isNaN(lastLat)) {
				to.put("lastLat", lastLat);
			}

			Double lastLon = host.getLastLon();
			if (lastLon != null && !Double.isNaN(lastLon)) {
				to.put("lastLon", lastLon);
			}

			to.put("geologState", host.getGeologState());
			to.put("geologAge", host.getGeologAge());

			to.put("commuteDetectorState", host.getCommuteDetectorState());

			to.put("lastMac", host.getLastMac());

			to.put("networkFeature", host.getNetworkFeature());
			to.put("lastNetwork", host.getLastNetwork());

			to.put("routerStateType", host.getRouterStateType());
			to.put("routerAge", host.getRouterAge());

			to.put("timestamp", host.getTimestamp());
			to.put("isTriggered", host.isTriggered());
			to.put("diffFromPrevious", host.getDiffFromPrevious());
			to.put("phoneFeature", host.getPhoneFeature());

			to.put("arFeature", host.getArFeature());

			Double latFeature = host.getLatFeature();
			if (latFeature != null && !Double.isNaN(latFeature)) {
				to.put("latFeature", latFeature);
			}

			Double lonFeature = host.getLonFeature();
			if (lonFeature != null && !Double.isNaN(lonFeature)) {
				to.put("lonFeature", lonFeature);
			}

			to.put("locationFeatureAccuracy", host.getLocationFeatureAccuracy());
			to.put("locationFeatureTimestamp", host.getLocationFeatureTimestamp());

			to.put("macAddressFeature", host.getMacAddressFeature());

			to.put("isCharged", host.isCharged());
			to.put("confidence", host.getConfidence());

			to.put("result", host.getResult());

			to.put("btMacAddressFeature", host.getBtMacAddressFeature());
			to.put("mobileTimestamp", host.getMobileTimestamp());

			to.put("date", host.getDate());

			to.put("lastTriggeredBy", host.getExtraInfo());

			List<SubActivity> subActivityList = host.getSubActivityList();
			JSONArray savedSubactivityArray = new JSONArray();
			// A null or empty list writes no subActivityList key, which fromJson turns into an
			// empty list.
			if (subActivityList != null && !subActivityList.isEmpty()) {
				for (SubActivity subActivity : subActivityList) {
					JSONObject act = new JSONObject();
					// A failure inside one entry is logged, and the possibly partial entry is
					// still appended.
					try {
						act.put("name", subActivity.getType());
						act.put("confidence", subActivity.getConfidence());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					savedSubactivityArray.put(act);
					// Re-putting the same array on every pass leaves one key holding the full
					// array once the loop ends.
					to.put("subActivityList", savedSubactivityArray);
				}
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
		return to;
	}

	/**
	 * Only the first caller's context is used. Later calls return the existing instance and ignore
	 * their argument.
	 */
	public static ActivityStateStore getInstance(Context context) {
		if (instance == null) {
			instance = new ActivityStateStore(context);
		}
		return instance;
	}

}
