package com.lorvivel.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.PowerManager;

import com.lorvivel.android.receiver.RunningModeBroadcastReceiver;
import com.lorvivel.command.StepsDataProvider;
import com.lorvivel.command.UserSession;
import com.lorvivel.core.DatabaseManager;
import com.lorvivel.server.AndroidKeyStoreStandIn;
import com.lorvivel.testing.SignedInApp;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Steps, running mode, satellites, barometer and Doze, fed as the device feeds them. */
@RunWith(RobolectricTestRunner.class)
public class SensorCollectorsTest {

    private Application app;
    private SensorManager sensors;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreStandIn.install();
        // Also closes the 002 tables' connection, which an earlier test may have opened.
        DatabaseManager.getInstance(app).reset(app);
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    private Sensor addSensor(int type, String feature) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensors).addSensor(sensor);
        if (feature != null) {
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        }
        return sensor;
    }

    private void feed(Sensor sensor, long timestampNanos, float value) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setTimestamp(timestampNanos).setValues(new float[]{value}).build());
    }

    @Test
    public void stepDetectorStepsAreStoredPerFinishedMinute() {
        Sensor detector = addSensor(Sensor.TYPE_STEP_DETECTOR, PackageManager.FEATURE_SENSOR_STEP_DETECTOR);
        Robolectric.buildService(StepDetectionService.class).create();
        long start = 1_000_000_000L;
        // The first event sets the sensor clock's offset; it counts (a minute of 1) only when the offset
        // listener hears it before the step listener, an order the sensor manager does not fix.
        feed(detector, start - 120_000_000_000L, 1f);
        for (int i = 0; i < 4; i++) {
            feed(detector, start + i * 1_000_000L, 1f);
        }
        // A step two minutes on closes the minute.
        feed(detector, start + 120_000_000_000L, 1f);
        assertTrue(SignedInApp.column(app, "table_steps_logging", "steps_count", null).matches("(1,)?4"));
        assertEquals("startDefault", SignedInApp.column(app, "device_state", "state_value", "state_name = 'stepsService'"));
    }

    @Test
    public void theStepsOfTheUnfinishedMinuteAreStoredWhenTheServiceStops() {
        Sensor detector = addSensor(Sensor.TYPE_STEP_DETECTOR, PackageManager.FEATURE_SENSOR_STEP_DETECTOR);
        ServiceController<StepDetectionService> service = Robolectric.buildService(StepDetectionService.class).create();
        long start = 1_000_000_000L;
        feed(detector, start - 120_000_000_000L, 1f);
        for (int i = 0; i < 4; i++) {
            feed(detector, start + i * 1_000_000L, 1f);
        }
        service.destroy();
        assertTrue(SignedInApp.column(app, "table_steps_logging", "steps_count", null).matches("(1,)?4"));
    }

    @Test
    public void stepCounterReportsAreStoredOncePerMinute() {
        UserSession.getInstance(app).setAsForeground(true);
        // The day's wake-up is taken as seen: between 4 am and noon, stored steps are one, and its
        // sync would outlive this test and write into the next one's database.
        UserSession.getInstance(app).setLastTimeWokeUpRecorded(System.currentTimeMillis());
        Sensor counter = addSensor(Sensor.TYPE_STEP_COUNTER, PackageManager.FEATURE_SENSOR_STEP_COUNTER);
        StepsDataProvider provider = new StepsDataProvider(app);
        provider.start();
        assertTrue(provider.isActive());

        feed(counter, 1L, 100f); // the baseline: nothing to store
        feed(counter, 2L, 110f);
        feed(counter, 3L, 120f); // the same minute: skipped
        // A minute later (the clock is the host's: the last storing time is moved back a minute).
        SharedPreferences prefs = app.getSharedPreferences("com.lorvivel.steps_prefs", Context.MODE_PRIVATE);
        prefs.edit().putLong("KEY_LAST_STEPS_STORING_TIME", prefs.getLong("KEY_LAST_STEPS_STORING_TIME", 0) - 60_000L).commit();
        feed(counter, 4L, 130f);
        assertEquals("10,20", SignedInApp.column(app, "table_steps_logging", "steps_count", null));
    }

    @Test
    public void anAbsentStepCounterStartsNoCollection() {
        UserSession.getInstance(app).setAsForeground(true);
        StepsDataProvider provider = new StepsDataProvider(app);
        provider.start();
        assertFalse(provider.isActive());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void pressureAndBatteryTemperatureAreSampledOnce() throws Exception {
        Sensor pressure = addSensor(Sensor.TYPE_PRESSURE, null);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
        final PressureTrackerService service = Robolectric.buildService(PressureTrackerService.class).create().get();
        Thread worker = new Thread(() -> service.onHandleIntent(new Intent()));
        worker.start();
        assertTrue(SignedInApp.idleUntil(() -> !shadowOf(sensors).getListeners().isEmpty()));
        feed(pressure, 1L, 1013.25f);
        worker.join(5000);

        assertFalse(worker.isAlive());
        assertEquals("{\"pressure\":1013.25}", SignedInApp.column(app, "misc_events", "event_value", "event_type = 'pressure'"));
        assertEquals(31.2, new org.json.JSONObject(SignedInApp.column(app, "misc_events", "event_value", "event_type = 'battery_temperature'")).getDouble("temperature"), 0.01);
        // No ambient-temperature sensor: no such sample.
        assertEquals("", SignedInApp.column(app, "misc_events", "event_value", "event_type = 'ambient_temperature'"));
    }

    // The GPS listener that MiscEventsService starts stores a minute's GNSS statuses (3, then 1 satellite) as one gps_satellites event.
    @Test
    public void theGpsListenerStoresAMinutesSatellites() throws Exception {
        UserSession.getInstance(app).setAccessToken("token");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The Play services version that play-services-basement's manifest adds on a merged build.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = new Bundle();
        app.getApplicationInfo().metaData.putInt("com.google.android.gms.version", 12451000);
        Robolectric.buildService(MiscEventsService.class).create().startCommand(0, 1);
        Robolectric.buildService(GPSListenerService.class, SignedInApp.startedService(app, GPSListenerService.class)).create().startCommand(0, 1);
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int satellite = 1; satellite <= 3; satellite++) {
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, satellite, 30f, 45f, 90f, true, true, true, false, 0f, false, 0f);
        }
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatus(status.build());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 30f, 45f, 90f, true, true, true, false, 0f, false, 0f).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(71));
        org.json.JSONObject minute = new org.json.JSONObject(SignedInApp.column(app, "misc_events", "event_value", "event_type = 'gps_satellites'"));
        assertEquals(3, minute.getInt("max_satellites"));
        assertEquals(1, minute.getInt("min_satellites"));
    }

    @Test
    public void dozeAndBatterySaverChangesAreStored() throws Exception {
        Robolectric.buildService(DeviceIdleService.class).create();
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsDeviceIdleMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        shadowOf(power).setIsPowerSaveMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));

        assertTrue(SignedInApp.idleUntil(() -> "on".equals(SignedInApp.column(app, "device_state", "state_value", "state_name = 'batterySaver'"))));
        assertTrue(SignedInApp.column(app, "device_idle", "device_idle_mode", null).startsWith("1"));
    }

    @Test
    public void theNotificationButtonRecordsRunningModeAndOffersTheNextAction() throws Exception {
        Intent serviceIntent = new Intent(app, RunningModeService.class).putExtra(RunningModeService.EXTRA_RUNNING_MODE, true);
        new RunningModeBroadcastReceiver().onReceive(app, new Intent(RunningModeService.ACTION_RUNNING_MODE)
                .putExtra("RUNNING_MODE_INTENT", serviceIntent));
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        PersistableBundle extras = scheduler.getPendingJob(802160648).getExtras();

        RunningModeJob job = Robolectric.buildService(RunningModeJob.class).create().get();
        assertTrue(job.onStartJob(SignedInApp.jobParameters(802160648, extras)));
        assertTrue(SignedInApp.idleUntil(() -> shadowOf(job).getIsJobFinished()));
        assertEquals("start", SignedInApp.column(app, "running_mode", "mode", null));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(1));
    }

}
