package com.lorvivel.standalonesdk.events;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LorvivelPushCommandFactory allows receiving push events from Lorvivel
 * 
 * @see LorvivelEvent
 * @see LorvivelPushCommandFactory#isLorvivelEvent(Map)
 */
public class LorvivelPushCommandFactory {

	/** Singleton instance. */
	private static LorvivelPushCommandFactory sInstance;

	/**
	 * Returns the LorvivelPushCommandFactory singleton.
	 */
	public static LorvivelPushCommandFactory getInstance() {
		// Created lazily on the first call and kept for the rest of the process.
		if (sInstance == null) {
			sInstance = new LorvivelPushCommandFactory();
		}
		return sInstance;
	}

	/**
	 * Checks if the provided push {@code data} is a Lorvivel event.
	 * 
	 * @param data
	 *            the push message data
	 * @return {@code true} if it's a Lorvivel event
	 */
	public boolean isLorvivelEvent(Map<String, String> data) {
		if (data != null && !data.isEmpty()) {
			// The match is case-insensitive. A missing "pushType" key gives null, which never
			// matches.
			return "lorvivel_event".equalsIgnoreCase(data
					.get("pushType"));
		} else {
			return false;
		}
	}

	/**
	 * Creates an {@link LorvivelEvent} from the provided push {@code data}.
	 * 
	 * @param data
	 *            the push message data
	 * @return The created {@link LorvivelEvent}
	 */
	public LorvivelEvent getEvent(Map<String, String> data) {
		// A null or empty map, or a missing or empty "pushData" entry, yields null rather than an
		// event.
		if (data != null && !data.isEmpty()) {

			String jsonStr = data.get("pushData");
			if (TextUtils.isEmpty(jsonStr)) {
				return null;
			}

			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(jsonStr);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}

			LorvivelEvent onEvent = new LorvivelEvent(jsonObject);

			return onEvent;

		} else {
			return null;
		}
	}


}
