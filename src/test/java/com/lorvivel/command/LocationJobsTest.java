package com.lorvivel.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.fence.FenceState;
import com.google.android.gms.awareness.fence.LocalFenceApi;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationResult;
import com.lorvivel.android.service.LocationUpdatesIntentService;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.core.data.collectors.receivers.GoogleARReceiver;
import com.lorvivel.core.data.collectors.receivers.GoogleFenceReceiver;
import com.lorvivel.core.data.collectors.receivers.GoogleLocationReceiver;
import com.lorvivel.server.AndroidKeyStoreStandIn;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;
import com.lorvivel.testing.SignedInApp;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Fences, their transitions, activity recognition, location, the current place and satellites. */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {

    private final LorvivelServer server = new LorvivelServer();
    private Application app;

    @Before
    public void signedInWithLocationPermission() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreStandIn.install();
        try {
            WorkManager.initialize(app, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyStarted) {
        }
        server.start();
        SignedInApp.useServer(app, server);
        UserSession.getInstance(app).setAccessToken("token");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    // A location node gets entering/exiting Awareness fences; a TRUE transition is stored, a FALSE one ignored.
    @Test
    public void locationNodeIsFencedAndItsTrueTransitionStored() throws Exception {
        Node2 node = new Node2();
        node.lorvivelId = "home-1";
        node.nodeType = "location";
        node.location.latitude = 32.1;
        node.location.longitude = 34.8;
        NodeTableHandler.saveNode(node, app);
        NodeTableHandler.getInstance(app).refreshNodes(app);
        FenceManager.registerFences(app, new EnteringLocationFence(node), new ExitingGeofence(node));
        LocalFenceApi fences = (LocalFenceApi) Awareness.FenceApi;
        assertTrue(SignedInApp.idleUntil(() -> fences.getPendingIntent("home-1_ENTERING") != null));
        assertNotNull(fences.getFence("home-1_EXITING"));
        Intent fired = new Intent(shadowOf(fences.getPendingIntent("home-1_ENTERING")).getSavedIntent())
                .putExtra(FenceState.EXTRA_FENCE_KEY, "home-1_ENTERING").putExtra(FenceState.EXTRA_LAST_UPDATE_TIME_MILLIS, 5000L);

        new GoogleFenceReceiver().onReceive(app, new Intent(fired).putExtra(FenceState.EXTRA_CURRENT_STATE, FenceState.FALSE));
        new GoogleFenceReceiver().onReceive(app, new Intent(fired).putExtra(FenceState.EXTRA_CURRENT_STATE, FenceState.TRUE));
        assertTrue(SignedInApp.idleUntil(() -> SignedInApp.rows(app, "geofencing", null, null) == 1));
        Thread.sleep(200);
        assertEquals(1, SignedInApp.rows(app, "geofencing", null, null));
    }

    // A recognised activity is stored; the same activity again within the minute is not.
    @Test
    public void recognisedActivityIsStoredOncePerMinute() throws Exception {
        ActivityRecognitionResult result = new ActivityRecognitionResult(Arrays.asList(
                new DetectedActivity(DetectedActivity.IN_VEHICLE, 80), new DetectedActivity(DetectedActivity.STILL, 20)),
                System.currentTimeMillis(), 1000L);
        Intent intent = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result);
        new GoogleARReceiver().onReceive(app, intent);
        new GoogleARReceiver().onReceive(app, intent);
        Cursor cursor = DatabaseHelper.getInstance(app).query("recognition", null, null, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(DetectedActivity.IN_VEHICLE, cursor.getInt(cursor.getColumnIndex("activity_type")));
        cursor.close();
    }

    // An immediate fix from Play services is stored through the location worker; a broadcast without one is not.
    @Test
    public void immediateFixIsStoredByTheLocationWorker() throws Exception {
        String action = "com.lorvivel.android.receiver.LorvivelGoogleApiClientReceiver.IMMEDIATE_LOCATION_UPDATE";
        new GoogleLocationReceiver().onReceive(app, new Intent(action));
        new GoogleLocationReceiver().onReceive(app, new Intent(action)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Arrays.asList(fix(40.5, 34.8, 10f)))));
        assertTrue(SignedInApp.idleUntil(() -> SignedInApp.rows(app, "location_loging", "location_json_data LIKE ?", "%40.5%") == 1));
        assertEquals(1, SignedInApp.rows(app, "location_loging", "location_json_data LIKE ?", "%onDemand%"));
    }

    // A fix stored by the 002 service moves the current place and asks for the sync; a coarse one does not move it.
    @Test
    public void fineFixSetsTheCurrentPlaceAndCoarseFixDoesNot() throws Exception {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 100));
        LocationUpdatesIntentService service = Robolectric.buildIntentService(LocationUpdatesIntentService.class).create().get();
        service.processLocationUpdate(new Intent().putExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE", fix(32.1, 34.8, 500f)), app);
        assertFalse(sentPlaceChange());
        service.processLocationUpdate(new Intent().putExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE", fix(32.1, 34.8, 20f)), app);
        assertTrue(sentPlaceChange());
        assertEquals(2, SignedInApp.rows(app, "location_loging", "location_json_data LIKE ?", "%32.1%"));
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(LorvivelService.class.getName(), sync.getComponent().getClassName());
    }

    private boolean sentPlaceChange() {
        for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
            if ("com.lorvivel.weave.ACTION_PLACE_CHANGED".equals(intent.getAction())) {
                return intent.getBooleanExtra("com.lorvivel.weave.EXTRA_IS_FIRST_PLACE_UPDATE", false);
            }
        }
        return false;
    }

    // The client registers the satellites tracker; a minute's GNSS statuses become one gps_satellites event.
    @Test
    public void satellitesOfAMinuteBecomeOneEvent() throws Exception {
        LorvivelApiClient.getClient(app, "app-uid", "app-secret");
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateGnssStatus(new GnssStatus.Builder().addSatellite(1, 1, 30f, 45f, 90f, true, true, true, false, 0f, false, 0f)
                .addSatellite(1, 2, 30f, 45f, 90f, true, true, true, false, 0f, false, 0f).build());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(71));
        Cursor cursor = DatabaseHelper.getInstance(app).query("misc_events", null, "event_type = ?", new String[]{"gps_satellites"}, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        org.json.JSONObject minute = new org.json.JSONObject(cursor.getString(cursor.getColumnIndex("event_value")));
        assertEquals(2, minute.getInt("max_satellites"));
        assertEquals(2, minute.getInt("min_satellites"));
        cursor.close();
    }
}
