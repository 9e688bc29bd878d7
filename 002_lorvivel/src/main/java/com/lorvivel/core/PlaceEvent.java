/*
 * Timeline event for a stay at one spot, whose position and identity come from the first element
 * of the "geolocation" array. That element may name a locally stored node, a place description and
 * a guess. updateFields flattens these into public fields and prefers the node over the place. The
 * two setters rerun the same flattening, and toJson rebuilds a one-element geolocation array from
 * the flattened fields.
 */
package com.lorvivel.core;

import android.content.Context;
import android.location.Location;

import com.lorvivel.android.object.GooglePlace;
import com.lorvivel.android.object.Node2;
import com.lorvivel.android.object.PlaceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceEvent extends TimelineEvent {
    public PlaceEvent() {
        this.type = "place";
    }
    /**
     * Only latitude and longitude are set on the returned Location.
     */
    public Location toLocation() {
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * A non-null node wins in updateFields, so while it is set, setPlace below stores the place
     * but leaves the flattened fields unchanged.
     */
    public void setLocationNode(Node2 node) {
        this.locationNode = node;
        updateFields();
    }

    public void setPlace(PlaceInfo place) {
        this.place = place;
        updateFields();
    }
    public PlaceEvent(Context context, JSONObject obj, boolean loadIntervals) {
        super(context, obj, loadIntervals);
        try {
            this.calculatedOnClient = obj.optBoolean("calculatedOnClient", false);
            this.minutesWalk = obj.optInt("minutesWalk", 0);
            JSONArray gols = obj.optJSONArray("geolocation");
            // Only the first geolocation element is read; an empty or missing array leaves both
            // coordinates at 0.
            if (gols != null && gols.length() != 0) {
                this.longitude = gols.getJSONObject(0).optDouble("lon", 0);
                this.latitude = gols.getJSONObject(0).optDouble("lat", 0);
                JSONObject place = gols.getJSONObject(0).optJSONObject("place");
                if (place != null) {
                    this.place = PlaceInfo.fromJson(place);
                }
                JSONObject node = gols.getJSONObject(0).optJSONObject("node");
                if (node != null) {
                    // Accepts both "lorvivel_id" and "lorvivelId", and "lorvivel_id" wins when both are
                    // present.
                    this.lorvivelId = node.optString("lorvivel_id", null);
                    if (lorvivelId == null)
                        lorvivelId = node.optString("lorvivelId", null);
                    locationNode = NodeTable.getInstance(context).getNodeByLorvivelId(context, lorvivelId);
                    if (locationNode != null)
                        nodeName = locationNode.getName();
                    // A JSON image is kept only if it contains "http", and it survives only when
                    // no local node resolves and no place is present, since updateFields otherwise
                    // overwrites or clears nodeImage.
                    String image = node.optString("image", null);
                    if (image != null && image.contains("http"))
                        nodeImage = image;
                }

                JSONObject guess = gols.getJSONObject(0).optJSONObject("guess");
                if (guess != null)
                    this.guess = GooglePlace.fromJson(guess);
            }

            // Runs even without a geolocation array; with neither a node nor a place it changes
            // nothing.
            updateFields();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With a node, its coordinates, id, name and image replace the current ones and the five place
     * fields are nulled. Otherwise a place supplies the coordinates and place fields, and the node
     * fields are nulled. With neither, every field keeps its value.
     */
    private void updateFields() {
        if (locationNode != null) {
            this.longitude = locationNode.getLongitude();
            this.latitude = locationNode.getLatitude();
            this.placeName = null;
            this.placeType = null;
            this.placeAddress = null;
            this.placeSubtype = null;
            this.placeRegion = null;

            this.lorvivelId = locationNode.lorvivelId;
            this.nodeName = locationNode.getName();
            this.nodeImage = locationNode.image;
        } else if (place != null) {
            this.placeName = place.name;
            this.placeType = place.photoReference;
            this.placeAddress = place.googleId;
            this.placeSubtype = place.formattedAddress;
            this.placeRegion = place.customName;

            this.longitude = place.longitude;
            this.latitude = place.latitude;
            this.lorvivelId = null;
            this.nodeName = null;
            this.nodeImage = null;
        }

    }

    public String placeName;
    public String placeType;
    public String placeAddress;
    public String placeSubtype;
    public String placeRegion;
    /**
     * These initializers run before the constructor body even though they appear below it, so
     * parsed values are not reset.
     */
    public double longitude = 0;
    public double latitude = 0;
    public String lorvivelId;
    public String nodeName;
    public String nodeImage;
    public int minutesWalk;
    public boolean calculatedOnClient = false;
    public GooglePlace guess;
    public PlaceInfo place;
    public Node2 locationNode;

    @Override
    public JSONObject toJson() {
        JSONObject obj = super.toJson();
        try {
            obj.put("minutesWalk", minutesWalk);

            JSONObject geo = new JSONObject();
            geo.put("lon", longitude);
            geo.put("lat", latitude);
            // nodeObj carries only name and lorvivelId, so nodeImage comes back after a reparse
            // only through a node found locally.
            JSONObject nodeObj = new JSONObject();
            nodeObj.put("name", nodeName);
            nodeObj.put("lorvivelId", lorvivelId);
            JSONArray arr = new JSONArray();
            if (place != null)
                geo.put("place", place.toJson());
            // The node object is written only with a non-empty lorvivelId, so a node without one is
            // dropped in a round trip.
            if (lorvivelId != null && !lorvivelId.isEmpty())
                geo.put("node", nodeObj);
            if (guess != null)
                geo.put("guess", guess.toJson());
            // The array always holds exactly one element, even when no place, node or guess is
            // set.
            arr.put(geo);
            obj.put("geolocation", arr);
            // Written only when true, which reads back the same because parsing defaults to false.
            if (calculatedOnClient)
                obj.put("calculatedOnClient", calculatedOnClient);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Only Double.MAX_VALUE in either coordinate counts as invalid; the 0 defaults pass.
     */
    public boolean hasValidCoordinates() {
        return (!(this.latitude == Double.MAX_VALUE || this.longitude == Double.MAX_VALUE));
    }
}
