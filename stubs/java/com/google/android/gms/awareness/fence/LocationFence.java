// Stand-in for the unserved Google Play services Awareness library: location fences. The returned
// fences only hold their parameters (see toString); nothing watches the location here.
package com.google.android.gms.awareness.fence;

import java.util.Locale;

public final class LocationFence {

    private LocationFence() {
    }

    public static AwarenessFence entering(double latitude, double longitude, double radius) {
        return new Region("entering", latitude, longitude, radius);
    }

    public static AwarenessFence exiting(double latitude, double longitude, double radius) {
        return new Region("exiting", latitude, longitude, radius);
    }

    private static final class Region extends AwarenessFence {
        private final String transition;
        private final double latitude;
        private final double longitude;
        private final double radius;

        Region(String transition, double latitude, double longitude, double radius) {
            this.transition = transition;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "LocationFence.%s(%s, %s, %s)", transition, latitude, longitude, radius);
        }
    }
}
