/*
 * Timeline event with a track of geolocations. The constructor parses each entry of the
 * "geolocation" array, and toJson writes the points back in the same order.
 */
package com.lorvivel.command;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovementEvent extends TimelineEvent {
   private ArrayList<GeoLocation> geolocations = new ArrayList<GeoLocation>();

   public MovementEvent(Context context, JSONObject timelineEventObject) {
      super(context,timelineEventObject);
      JSONArray geolocationsArray = timelineEventObject.optJSONArray("geolocation");
      if (geolocationsArray != null) {
         for (int i=0;i<geolocationsArray.length();i++){
            try {
               // An entry that fails to parse is logged and skipped; the remaining entries are
               // still kept.
               GeoLocation geoLocation = GeoLocation.fromJson(geolocationsArray.getJSONObject(i));
               geolocations.add(geoLocation);
            } catch (JSONException e) {
               e.printStackTrace();
            }
         }
      }
   }

   @Override
   public final JSONObject toJson() {
      JSONObject  jsonObject = super.toJson();
      // With no points the key is left out entirely rather than written as an empty array.
      if (geolocations.size() != 0) {
         JSONArray array = new JSONArray();
         for (GeoLocation g: geolocations){
            array.put(g.toJson());
         }
         try {
            jsonObject.put("geolocation", array);
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }
      return jsonObject;
   }
}
