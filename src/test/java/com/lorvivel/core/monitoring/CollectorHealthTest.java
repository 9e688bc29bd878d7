package com.lorvivel.core.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.lorvivel.command.DatabaseHelper;
import com.lorvivel.command.UserSession;
import com.lorvivel.core.data.collectors.receivers.GoogleLocationReceiver;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.testing.SignedInApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each collection's outcome is recorded in the monitoring table, while monitoring is on. */
@RunWith(RobolectricTestRunner.class)
public class CollectorHealthTest {

    private static final String UPDATE = "com.lorvivel.android.receiver.LorvivelGoogleApiClientReceiver.IMMEDIATE_LOCATION_UPDATE";
    private Application app;
    private final LorvivelServer server = new LorvivelServer();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SignedInApp.freshDevice(app);
        server.start();
        SignedInApp.useServer(app, server);
        UserSession.getInstance(app).setAccessToken("access-token");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<SystemMonitor> records() {
        List<SystemMonitor> records = new ArrayList<>();
        try (Cursor cursor = DatabaseHelper.getInstance(app).query("monitoring", null, null, null, null, "_id", null)) {
            while (cursor.moveToNext()) {
                records.add(SystemMonitor.fromCursor(cursor));
            }
        }
        return records;
    }

    @Test
    public void aLocationCollectionsSuccessAndFailureAreRecordedOnlyWhileMonitoringIsOn() throws Exception {
        Location fix = new Location("fused");
        fix.setLatitude(32.07);
        fix.setLongitude(34.78);
        Intent located = new Intent(UPDATE).putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(Collections.singletonList(fix)));
        new GoogleLocationReceiver().onReceive(app, located);
        assertEquals(0, records().size());

        UserSession.getInstance(app).setShouldSendBackgroundLogForce(true);
        new GoogleLocationReceiver().onReceive(app, located);
        new GoogleLocationReceiver().onReceive(app, new Intent(UPDATE));

        List<SystemMonitor> records = records();
        assertEquals(2, records.size());
        assertEquals("DATA_COLLECTION LOCATION_ONGOING SUCCEEDED", records.get(0).action + " " + records.get(0).actionType + " " + records.get(0).result);
        SystemMonitor failed = records.get(1);
        assertEquals(SystemMonitor.ActionResult.FAILED, failed.result);
        assertEquals("NO_DATA 123098", failed.extInfo.getString("info") + " " + failed.extInfo.getInt("error_code"));
        assertTrue(failed.triggeredAt > 0);
    }
}
