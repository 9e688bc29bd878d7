/*
 * Static helpers that send explicit registration-result broadcasts to authorized client apps,
 * cancel notifications, and build or filter place nodes. Registration results are addressed to the
 * package and receiver stored for the app in AuthorizedAppsTableHandler, so only that app receives
 * them. The place helpers turn a Place into a "location" Node2 and select the stored location
 * nodes within 60 metres of a point.
 */
package com.lorvivel.command;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.sdk.config.LorvivelConsts;

import java.util.ArrayList;

public final class EventBroadcasts {
    public static boolean hasActiveSession(final Context context) {
        // A session counts as active whenever an access token is present, whatever its value.
        return UserSession.getInstance(context).getAccessToken() != null;
    }

    /**
     * If the appId is not in the authorized apps table, nothing is sent.
     */
    public static void broadcastRegistrationFailure(final String appId, final Context context, final String triggerName, int errorCode) {
        AuthorizedAppsTableHandler.getInstance();
        AuthorizedAppData app = AuthorizedAppsTableHandler.queryByAppId(context, appId);
        if (app != null) {
            broadcastRegistrationResponse(app, context, triggerName, errorCode);
        }
    }

    /**
     * EXTRA_SUCCESS is always false here; the error code travels under the SDK's extra key, and
     * the explicit component delivers the intent only to that app's receiver.
     */
    public static void broadcastRegistrationResponse(final AuthorizedAppData app, final Context context, final String triggerName, final int errorCode) {
        Intent broadcastIntent = new Intent("com.lorvivel.android.ACTION_EVENT_REGISTRATION_RESPONSE");
        broadcastIntent.putExtra("com.lorvivel.android.EXTRA_SUCCESS", false);
        broadcastIntent.putExtra("com.lorvivel.android.EXTRA_EVENT_NAME", triggerName);
        broadcastIntent.putExtra(LorvivelConsts.EXTRA_ERROR_CODE, errorCode);
        broadcastIntent.setComponent(new ComponentName(app.mPackageName, app.mBroadcastReceiverName));
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * Same action and target as the failure broadcast, but with success true and the registration
     * action data; an unknown appId sends nothing.
     */
    public static void broadcastRegistrationSuccess(final String appId, final String triggerName, final Context context, final String actionData) {
        AuthorizedAppsTableHandler.getInstance();
        AuthorizedAppData app = AuthorizedAppsTableHandler.queryByAppId(context, appId);
        if (app != null) {
            Intent broadcastIntent = new Intent("com.lorvivel.android.ACTION_EVENT_REGISTRATION_RESPONSE");
            broadcastIntent.putExtra("com.lorvivel.android.EXTRA_SUCCESS", true);
            broadcastIntent.putExtra("com.lorvivel.android.EXTRA_EVENT_NAME", triggerName);
            broadcastIntent.putExtra("com.lorvivel.android.EXTRA_REGISTRATION_ACTION", actionData);
            broadcastIntent.setComponent(new ComponentName(app.mPackageName, app.mBroadcastReceiverName));
            context.sendBroadcast(broadcastIntent);
        }
    }

    public static void cancelNotification(final Context context, final int notificationId) {
        NotificationManagerCompat.from(context).cancel(notificationId);
    }
    
    public static ArrayList<Node2> getNearbyPlaces(Context context, double longitude, double latitude) {
        ArrayList<Node2> result = new ArrayList<Node2>();
        NodeTableHandler.getInstance(context); 
        // Every stored node of type "location" is checked in turn.
        ArrayList<Node2> places = NodeTableHandler.findByNodeType(context, "location");
        // The radius is in metres and inclusive: a place exactly 60.0 m away is included.
        double maxDistance = 60.0;
        for (Node2 place : places) {
            double dis = LocationUtils.distanceMeters(latitude,longitude, Double.valueOf(place.location.latitude), Double.valueOf(place.location.longitude));
            if (dis <= maxDistance) {
                result.add(place);
            }
        }
        return result;
    }
    
    /**
     * Builds an unsaved location node. Without idevicecentric, name and address both take the
     * place name, or the formatted address when the name is empty, and formattedAddress stays
     * unset. With it, the custom name falls back the same way and the address fields keep the
     * formatted address.
     */
    public static Node2 createPlaceItem (Place place, boolean idevicecentric) {
        final Node2 newPlace = new Node2();
        if (!idevicecentric) {
            final String txt = TextUtils.isEmpty(place.name)?place.formattedAddress:place.name;
            newPlace.name = txt;
            newPlace.address = txt;
        } else {
            newPlace.name = TextUtils.isEmpty(place.customName)?place.formattedAddress:place.customName;
            newPlace.address = place.formattedAddress;
            newPlace.formattedAddress = place.formattedAddress;
        }
        
        newPlace.googlePlaceId = place.googleId;
        newPlace.vendor = "location";
        newPlace.nodeType = "location";
        final GeoLocation geo = new GeoLocation();
        geo.longitude = place.lon;
        geo.latitude= place.lat;
        newPlace.location = geo;
        return newPlace;
    }
}
