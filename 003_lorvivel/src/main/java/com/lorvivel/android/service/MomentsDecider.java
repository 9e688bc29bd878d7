/*
 * Decides, from the stored list of places, whether the user is at one of their own home or work
 * places and, if so, records an arrival moment and registers a geofence around that place. The
 * three-argument constructor parses the places JSON held by BluetoothDeviceStore into the places
 * list, and generateMomentIfNeeded walks that list in pairs. Each match calls generateBaseMoment,
 * which builds its payload through buildNodeJson, and then addArrivalGeofence. The context, userId
 * and accountId set by that constructor must be present before generateMomentIfNeeded runs; the
 * no-argument constructor leaves every field null.
 */
package com.lorvivel.android.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;
import com.lorvivel.sdk.util.PlaceStateManager;
import com.lorvivel.wtf.BluetoothDeviceStore;
import com.lorvivel.wtf.GeofenceFailureListener;
import com.lorvivel.wtf.GeofenceRegistration;
import com.lorvivel.wtf.GeofenceSuccessListener;
import com.lorvivel.wtf.MomentCreator;
import com.lorvivel.wtf.PlaceItem;
import com.lorvivel.wtf.RemoteConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MomentsDecider {

    public Context context;

    public String userId;
    public String accountId;
    public ArrayList<PlaceItem> places;

    public MomentsDecider() {

    }

    public enum MomentAction {

        /**
         * The lower-case constant names become JSON keys through name() in buildNodeJson, so
         * renaming a constant changes the payload.
         */
        from, to
    }

    public MomentsDecider(Context context, String userId, String accountId) {

        this.context = context;
        String placesJson = BluetoothDeviceStore.getInstance(context).getPlacesJson();
        ArrayList<PlaceItem> placeItems = null;
        try {
            placeItems = new ArrayList<>();
            // Expects an object of the form {"items":[...]}; without an "items" key the list stays
            // empty, and elements are filled through PlaceItem.fromJson in array order.
            JSONObject parent = new JSONObject(placesJson);
            if (parent.has("items")) {
                JSONArray jsonArray = parent.getJSONArray("items");
                for (int i = 0; i < jsonArray.length(); i++) {
                    PlaceItem placeItem = new PlaceItem();
                    placeItem.fromJson(jsonArray.getJSONObject(i));
                    placeItems.add(placeItem);

                }
            }
        } catch (JSONException e) {
            // Places parsed before the failure are kept
            e.printStackTrace();
        }

        places = placeItems;

        this.userId = userId;
        this.accountId = accountId;


    }

    public void generateMomentIfNeeded() {
        try {
            // Without fine location permission nothing is generated and the method returns after a
            // debug log.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Logger.log(this.context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.DEFAULT, MomentsDecider.class.getName(), "generateMomentIfNeeded", "ACCESS_FINE_LOCATION not granted");
                return;
            }
            if (places != null && places.size() > 0) {

                for (int i = 0; i < places.size(); i++) {
                    PlaceItem from = places.get(i);
                    // && binds tighter than ||, so a place qualifies when its owner matches userId
                    // or its account matches accountId; a null field just fails its own half.
                    if (from.ownerId != null && from.ownerId.equals(userId) || from.accountId != null && from.accountId.equals(accountId)) {

                        int fromType = from.type;


                        // The inner loop also visits the outer place itself (j equal to i), which
                        // is 0 m from itself, so an owned place with coordinates, kind "location"
                        // and type 1 or 2 always counts as arrived.
                        for (int j = 0; j < places.size(); j++) {

                            PlaceItem to = places.get(j);
                            // Only the inner place's coordinates are checked; a null coordinate on
                            // the outer place throws on unboxing below, and the catch at the end
                            // then stops the whole pass.
                            if (to.getLatitude() == null || (to.getLongitude() == null)) {
                                continue;
                            }

                            int toType = to.type;

                            // Only places of the same type are compared
                            if(fromType!=toType){
                                continue;
                            }


                            double fromLat = to.getLatitude();
                            double fromLon = to.getLongitude();
                            double toLat = from.getLatitude();
                            double toLon = from.getLongitude();
                            Location fromLocation = new Location("point A");
                            fromLocation.setLatitude(fromLat);
                            fromLocation.setLongitude(fromLon);

                            Location toLocation = new Location("point B");
                            toLocation.setLatitude(toLat);
                            toLocation.setLongitude(toLon);

                            float distance = fromLocation.distanceTo(toLocation);
                            // distanceTo returns meters, so two places 150 m apart count as
                            // arrived while places exactly 200 m apart do not.
                            boolean arrived = distance < 200;


                            // Type 1 yields the home moment and type 2 the work moment, and any
                            // other type yields nothing; a null kind throws and is caught below.
                            if (arrived && to.kind.equals("location")) {

                                switch (to.type) {
                                    case 1:
                                        generateBaseMoment("userArrivedHome", to.id);
                                        addArrivalGeofence(to, "userArrivedHome");
                                        break;
                                    case 2:
                                        generateBaseMoment("userArrivedToWork", to.id);
                                        addArrivalGeofence(to, "userArrivedToWork");
                                        break;
                                }


                            }
                        }
                    }
                }
            }
        }catch(Throwable t){

            // Any throwable, unchecked ones included, is logged rather than rethrown, so places
            // after the failing one are not examined in this pass.
            Logger.log(this.context.getApplicationContext(), Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.DEFAULT, MomentsDecider.class.getName(), "generateMomentIfNeeded", "error: "+t.getMessage());

        }
    }

    /**
     * Builds {"<action>":{"nodeId":placeId}}; for example, "p1" with to gives
     * {"to":{"nodeId":"p1"}}. On a JSONException the partly built, possibly empty, object is
     * returned.
     */
    public JSONObject buildNodeJson(String placeId, MomentAction momentAction){

        JSONObject node = new JSONObject();
        try {
            JSONObject action = new JSONObject();
            action.put("nodeId",placeId);
            node.put(momentAction.name(), action);
        }catch (JSONException e){

        }

        return node;

    }

    public final void generateBaseMoment(String momentName, String placeId){

        // Time from LorvivelTimeStampUtil divided by 1000; the same value is passed as both the
        // start and end time of the moment.
        long curTime = LorvivelTimeStampUtil.getInstance().getTime(this.context) / 1000;

        // A moment is created only when PlaceStateManager allows it and the remote config enables
        // userArrivedBase; the stored moment is always named userArrivedBase, and momentName
        // appears only in the log.
        if(PlaceStateManager.getInstance(context).shouldAllow() && new RemoteConfig(BluetoothDeviceStore.getInstance(context).getConfigJson(),context).isMomentEnabled("userArrivedBase")) {
            Logger.log(this.context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.DEFAULT, MomentsDecider.class.getName(), "generateMomentIfNeeded", "generating moment: " + momentName);
            MomentCreator.create(context, curTime, curTime, "userArrivedBase", buildNodeJson(placeId,MomentAction.to), false, "", "");
        }
        // Set after the check, whether or not a moment was created.
        PlaceStateManager.getInstance(context).setEntrance(true);

    }


    public final void addArrivalGeofence(PlaceItem place, String momentName) {

        GeofenceRegistration geofenceRegistration = new GeofenceRegistration(this.context, place.id);
        // Null or exactly zero coordinates register nothing.
        if (place.getLongitude()!=null && place.getLatitude()!=null && place.getLongitude()!=0 && place.getLatitude()!=0) {

            Context context = this.context;
            double latitude = place.getLatitude();
            double longitude = place.getLongitude();

            // Geofence radius from the remote config, 150 meters by default
            RemoteConfig remoteConfig = new RemoteConfig(BluetoothDeviceStore.getInstance(context).getConfigJson(), context);
            int radius;
            // A valid, user-relevant config with moments_preferences {"radius":300} gives 300;
            // optInt returns 0 for a missing or non-numeric radius, and that case, like each other
            // branch, falls back to 150.
            if (remoteConfig.config != null && remoteConfig.isValid() && remoteConfig.isRelevantForUser()) {
                JSONObject momentsPreferences = remoteConfig.config.optJSONObject("moments_preferences");
                if (momentsPreferences != null) {
                    radius = momentsPreferences.optInt("radius");
                    if (radius != 0) {
                        Logger.log(remoteConfig.context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.DEFAULT, remoteConfig.tag, "getGeofenceRadius()", "Radius: " + radius);
                    } else {
                        radius = 150;
                    }
                } else {
                    Logger.log(remoteConfig.context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.DEFAULT, remoteConfig.tag, "getGeofenceRadius()", "Moments preferences does not exist");
                    radius = 150;
                }
            } else {
                Logger.log(remoteConfig.context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.DEFAULT, remoteConfig.tag, "getGeofenceRadius()", "Either remote config is null or remote config is not relevant for this user");
                radius = 150;
            }

            // The request id is the fixed string "idi" for every place; the geofence expires after
            // 86400000 ms, that is 24 hours, and reports both entry and exit.
            geofenceRegistration.geofences.add(new Geofence.Builder()
                    .setRequestId("idi")
                    .setCircularRegion(latitude, longitude, radius)
                    .setExpirationDuration(86400000L)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());

            Context requestContext = this.context;
            GeofencingClient geofencingClient = geofenceRegistration.geofencingClient;
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            // INITIAL_TRIGGER_ENTER makes an enter event fire at once if the device is already
            // inside the circle when the geofence is added.
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
            builder.addGeofences(geofenceRegistration.geofences);
            // Registration is asynchronous; its outcome goes to the two listeners, which share the
            // same registration object.
            geofencingClient.addGeofences(builder.build(), geofenceRegistration.getPendingIntent(requestContext))
                    .addOnSuccessListener(new GeofenceSuccessListener(geofenceRegistration))
                    .addOnFailureListener(new GeofenceFailureListener(geofenceRegistration));
        }
    }

}
