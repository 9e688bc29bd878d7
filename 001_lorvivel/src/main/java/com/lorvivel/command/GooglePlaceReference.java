/*
 * Holds a place's identifier, name and reference and writes them under the keys googleId,
 * reference and name; null fields are left out of the JSON.
 */
package com.lorvivel.command;

import org.json.JSONException;
import org.json.JSONObject;

public final class GooglePlaceReference {
	public String googleId;
	public String name;
	public String reference;

	public GooglePlaceReference() {
		super();
	}

	public final JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
            json.put("googleId", this.googleId);
            json.put("reference", this.reference);
            json.put("name", this.name);
		}
		catch (JSONException e) {
            e.printStackTrace();
		}

		return json;
	}
}
