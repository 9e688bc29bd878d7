package com.lorvivel.android.service;

import static com.lorvivel.testing.SignedInApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.lorvivel.command.StepsLoggingTable;
import com.lorvivel.command.UserSession;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.testing.SignedInTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A Play services geofence transition (fences 002 gms.GeofenceManager registers) starts a data sync. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionTest extends SignedInTest {

    /** The intent Play services sends through the fence's PendingIntent on a transition. */
    private static Intent transition(int type) {
        Location location = new Location("fused");
        location.setLatitude(32.08);
        location.setLongitude(34.78);
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", type)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
    }

    private int stepUploads() throws Exception {
        return server.getUploads(user.userId, "channels/steps").length();
    }

    // An ENTER starts no sync; a DWELL syncs the collected channels (the steps reach the server).
    @Test
    public void dwellSyncsTheChannelsAndEnterIsIgnored() throws Exception {
        StepsLoggingTable.logSteps(app, System.currentTimeMillis(), 12, 0);
        UserSession.getInstance(app).setLongValue(SyncType.CHANNELS.name(), 0L);
        Robolectric.buildService(GeofenceIntentService.class, transition(Geofence.GEOFENCE_TRANSITION_ENTER)).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end && stepUploads() == 0) {
            idleUntil(() -> true);
            Thread.sleep(50);
        }
        assertEquals(0, stepUploads());

        Robolectric.buildService(GeofenceIntentService.class, transition(Geofence.GEOFENCE_TRANSITION_DWELL)).create().startCommand(0, 1);
        assertTrue(idleUntil(() -> stepUploads() == 1));
    }
}
