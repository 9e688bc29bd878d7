/*
 * Callbacks that Play services client wrappers call to report readiness, connection and location
 * changes.
 */
package com.lorvivel.gms;

import android.location.Location;
import android.os.Bundle;

public interface GmsCallback {
    public void onClientReady(Bundle data);
    public void onLocationChanged2(Location location);
    public void onClientConnected(Bundle data);
}
