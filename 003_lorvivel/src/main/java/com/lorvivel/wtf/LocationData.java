package com.lorvivel.wtf;

import android.location.Location;
import android.os.PersistableBundle;

/**
 * A location fix in the flat form it travels in between GoogleLocationReceiverWork and the
 * location handler job (PersistableBundle keys KEY_LOCATION_*).
 */
public class LocationData {

    public double accuracy;
    public double bearing;
    public double altitude;
    public long elapsedRealtimeNanos;
    public double latitude;
    public double longitude;
    public String provider;
    public double speed;
    public long time;

    public static LocationData from(Location location) {
        LocationData data = new LocationData();
        data.accuracy = location.getAccuracy();
        data.bearing = location.getBearing();
        data.altitude = location.getAltitude();
        data.elapsedRealtimeNanos = location.getElapsedRealtimeNanos();
        data.latitude = location.getLatitude();
        data.longitude = location.getLongitude();
        data.provider = location.getProvider();
        data.speed = location.getSpeed();
        data.time = location.getTime();
        return data;
    }

    public static LocationData fromLocation(Location location) {
        return from(location);
    }

    /**
     * Reads the keys GoogleLocationReceiverWork writes; the float fields were widened to double.
     */
    public static LocationData fromBundle(PersistableBundle bundle) {
        LocationData data = new LocationData();
        data.accuracy = bundle.getDouble("KEY_LOCATION_ACCURACY");
        data.bearing = bundle.getDouble("KEY_LOCATION_BEARING");
        data.altitude = bundle.getDouble("KEY_LOCATION_ALTITUDE");
        data.elapsedRealtimeNanos = bundle.getLong("KEY_LOCATION_ELAPS_REALTIME_NANOS");
        data.latitude = bundle.getDouble("KEY_LOCATION_LAT");
        data.longitude = bundle.getDouble("KEY_LOCATION_LON");
        data.provider = bundle.getString("KEY_LOCATION_PROVIDER");
        data.speed = bundle.getDouble("KEY_LOCATION_SPEED");
        data.time = bundle.getLong("KEY_LOCATION_TIME");
        return data;
    }

    public Location toLocation() {
        Location location = new Location(provider);
        location.setAccuracy((float) accuracy);
        location.setBearing((float) bearing);
        location.setAltitude(altitude);
        location.setElapsedRealtimeNanos(elapsedRealtimeNanos);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed((float) speed);
        location.setTime(time);
        return location;
    }
}
