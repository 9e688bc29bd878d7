/*
 * Timeline event for a place, identified either by a locally stored node or by a raw place
 * description, with an optional suggested place. The JSON constructor reads only the first
 * geolocation entry. getKey then flattens whichever source is present into the plain name, id,
 * image and coordinate fields, and the node takes precedence. toJson rebuilds a one-element
 * geolocation array from those flattened fields.
 */
package com.lorvivel.command;

import android.content.Context;
import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceEvent extends TimelineEvent {

	public Node2 node;
	public String nodeName;
	public String lorvivelId;
	public Place place;
	public String imageUrl;
	public GooglePlaceReference guess;
	public boolean calculatedOnClient;
	public int minutesWalk;
	public String placeName;
	public String photoReference;
	public String googleId;
	public String formattedAddress;
	public String customName;
	public double longitude;
	public double latitude;

	/**
	 * Re-flattens right away; if a node is set, the node still wins over the new place.
	 */
	public final void setPlace(Place place) {
		this.place = place;
		getKey();
	}

	public PlaceEvent() {
		super();
		this.calculatedOnClient = false;
		this.longitude = 0;
		this.latitude = 0;
		this.type = "place";
	}

	public PlaceEvent(Context context, JSONObject timelineEventObject) {
		super(context, timelineEventObject);
		this.longitude = 0;
		this.latitude = 0;
		try {

			this.calculatedOnClient = timelineEventObject.optBoolean("calculatedOnClient", false);

			this.minutesWalk = timelineEventObject.optInt("minutesWalk", 0);

			JSONArray geolocations = timelineEventObject.optJSONArray("geolocation");
			// Without geolocation data the event keeps zero coordinates and a null place, node and
			// guess, and getKey is not run.
			if (geolocations == null || geolocations.length() == 0) {
				return;
			}
			// These values are provisional; getKey replaces them when a node or place is present.
			this.longitude = geolocations.getJSONObject(0).optDouble("lon", 0);
			this.latitude = geolocations.getJSONObject(0).optDouble("lat", 0);

			JSONObject place = geolocations.getJSONObject(0).optJSONObject("place");
			if (place != null) {
				Place placeObj = new Place();
				placeObj.name = place.optString("name");
				placeObj.photoReference = place.optString("photoReference");
				placeObj.googleId = place.optString("googleId");
				placeObj.formattedAddress = place.optString("formattedAddress");
				placeObj.customName = place.optString("customName");
				placeObj.lon = place.optDouble("lon", 0.0);
				placeObj.lat = place.optDouble("lat", 0.0);
				this.place = placeObj;
			}
			JSONObject node = geolocations.getJSONObject(0).optJSONObject("node");
			if (node != null) {
				// Accepts either "lorvivel_id" or "lorvivelId". The snake-case key wins when both exist.
				this.lorvivelId = node.optString("lorvivel_id", null);
				if (lorvivelId == null) {
					this.lorvivelId = node.optString("lorvivelId", null);
				}
				NodeTableHandler nodeTableHandler = NodeTableHandler.getInstance(context);
				// lorvivelId may be null here. A miss leaves node null, and the raw place is used
				// instead.
				this.node = nodeTableHandler.findByLorvivelId(context, lorvivelId);
				if (this.node != null) this.nodeName = this.node.name;
				String image = node.optString("image", null);
				// Only values containing "http" are kept. getKey later overwrites this value when
				// a node was found and clears it when only a place exists, so it survives only if
				// neither is present.
				if (image != null && image.contains("http")){
					this.imageUrl = image;
				}
			}
			JSONObject guess = geolocations.getJSONObject(0).optJSONObject("guess");
			if (guess != null) {
				GooglePlaceReference googlePlaceReference = new GooglePlaceReference();
				googlePlaceReference.googleId = guess.optString("googleId", null);
				googlePlaceReference.reference = guess.optString("reference", null);
				googlePlaceReference.name = guess.optString("name", null);
				this.guess = googlePlaceReference;
			}
			getKey();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the current source into the public fields and returns nothing. A node supplies the
	 * id, name, image and coordinates and clears the place fields. Otherwise a place supplies the
	 * name, photo, ids, address and coordinates and clears the node fields. With neither, nothing
	 * changes. This method is separate from the base class's private key used by equals and
	 * hashCode.
	 */
	public final void getKey() {

		if (this.node != null) {
			this.placeName = null;
			this.photoReference = null;
			this.googleId = null;
			this.formattedAddress = null;
			this.customName = null;
			this.longitude = this.node.getLongitude();
			this.latitude = this.node.getLatitude();
			this.lorvivelId = this.node.lorvivelId;
			this.nodeName = this.node.name;
			this.imageUrl = this.node.imageUrl;
		}
		else if (this.place != null) {
			this.nodeName = null;
			this.lorvivelId = null;
			this.imageUrl = null;
			this.placeName = this.place.name;
			this.photoReference = this.place.photoReference;
			this.googleId = this.place.googleId;
			this.formattedAddress = this.place.formattedAddress;
			this.customName = this.place.customName;
			this.longitude = this.place.lon;
			this.latitude = this.place.lat;
		}
	}

	/**
	 * Writes lon and lat, plus the place object when set and the guess when set. The node is
	 * written, with only its name and lorvivelId, when lorvivelId is non-empty. calculatedOnClient
	 * appears only when true. The constructor reads the node id back through its camel-case
	 * fallback.
	 */
	@Override public JSONObject toJson() {
		JSONObject jsonObject = super.toJson();
		try {
			jsonObject.put("minutesWalk",this.minutesWalk);
			JSONObject placeJson = new JSONObject();
			placeJson.put("lon", this.longitude);
			placeJson.put("lat", this.latitude);

			JSONObject nodeJson = new JSONObject();
			nodeJson.put("name", this.nodeName);
			nodeJson.put("lorvivelId",this.lorvivelId);

			JSONArray geolocation = new JSONArray();
			if (this.place != null) {
				placeJson.put("place", this.place.toJson());
			}
			if (this.lorvivelId != null && !this.lorvivelId.isEmpty()) {
				placeJson.put("node", nodeJson);
			}
			if (this.guess != null) {
				placeJson.put("guess", this.guess.toJson());
			}
			geolocation.put(placeJson);
			jsonObject.put("geolocation", geolocation);
			if (this.calculatedOnClient == true) {
				jsonObject.put("calculatedOnClient", this.calculatedOnClient);
			}

		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * The provider string is empty; only latitude and longitude are set.
	 */
	public final Location toLocation() {
		Location location = new Location("");
		location.setLatitude(this.latitude);
		location.setLongitude(this.longitude);
		return location;
	}
}
