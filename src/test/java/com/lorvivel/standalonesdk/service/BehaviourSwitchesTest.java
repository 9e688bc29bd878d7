package com.lorvivel.standalonesdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import androidx.work.WorkManager;

import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.android.receiver.BaseStateAlertReceiver;
import com.lorvivel.android.receiver.LorvivelReceiver;
import com.lorvivel.android.service.StateAlertWorker;
import com.lorvivel.android.service.StepDetectionService;
import com.lorvivel.android.service.stepdetection.CustomStepDetectorServiceWithWakelock;
import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.command.DatabaseHelper;
import com.lorvivel.command.LorvivelController;
import com.lorvivel.command.SyncManager;
import com.lorvivel.command.UserSession;
import com.lorvivel.core.data.foreground.ForegroundService;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.resources.sensors.SensorType;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.testing.SignedInApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Foreground mode asked for, who handles the state alerts, the high-battery pedometer choice. */
@RunWith(RobolectricTestRunner.class)
public class BehaviourSwitchesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();
    private LorvivelApiClient client;

    @Before
    public void setUp() throws Exception {
        client = SignedInApp.signIn(app, server);
    }

    @After
    public void tearDown() {
        LorvivelController.logout2(app);
        server.stop();
    }

    @Test
    public void foregroundModeStartsTheForegroundServiceAndIsRecorded() throws Exception {
        client.startLorvivelForeground(true);
        Intent start = shadowOf(app).getNextStartedService();
        while (!ForegroundService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(app).getNextStartedService();
        }
        assertEquals("com.lorvivel.START_FOREGROUND", start.getAction());
        assertTrue(start.getBooleanExtra("activate_foreground", false));
        assertTrue(SignedInApp.idleUntil(() -> "true".equals(deviceState("foregroundFeature"))));
    }

    @Test
    public void stateAlertsGoToTheHostUnlessTheSdkHandlesThem() throws Exception {
        List<SensorType> host = new ArrayList<>();
        app.registerReceiver(new BaseStateAlertReceiver() {
            @Override
            public void onDetectedMissingPermission(Context context, String what) {
            }

            @Override
            public void onDetectedMissingPermissionAfterUserPressedNeverAskAgain(Context context, String what) {
            }

            @Override
            public void onSensorStateChanged(Context context, SensorType sensor, boolean removeNotification) {
                host.add(sensor);
            }
        }, new IntentFilter("com.lorvivel.android.ACTION_LORVIVEL_STATE_ALERT"));

        SensorsManager.getInstance().broadcastSensorState(app, SensorType.wifi, false);
        SignedInApp.idleUntil(() -> !host.isEmpty());
        assertEquals(SensorType.wifi, host.get(0));

        client.enableLorvivelHandingStateAlertMessages(true);
        SensorsManager.getInstance().broadcastSensorState(app, SensorType.bluetooth, false);
        assertTrue(SignedInApp.idleUntil(() -> !WorkManager.getInstance(app)
                .getWorkInfosByTag(StateAlertWorker.class.getName()).get().isEmpty()));
        assertEquals(1, host.size());
    }

    @Test
    public void theHighBatteryPedometerChoiceIsLoggedWithTheDeviceState() throws Exception {
        server.setPreference("send_logs", true);
        SyncManager.getInstance().startSync(app, true, SyncSource.NotDefined, SyncType.GENERAL_COMMANDS);
        assertTrue(SignedInApp.idleUntil(() -> UserSession.getInstance(app).getShouldSendBackgroundLogForce()));
        client.enablePedometerWithHighBatteryUsage(true);
        new LorvivelReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals("true", deviceState("canUseCustomPedometer"));
    }

    // Without a step-detector sensor the accelerometer pedometer runs only once the host allows it.
    @Test
    public void theCustomPedometerStartsOnlyWhenTheHighBatteryPedometerIsAllowed() throws Exception {
        Robolectric.buildService(StepDetectionService.class).create().destroy();
        assertFalse(customPedometerStarted());
        client.enablePedometerWithHighBatteryUsage(true);
        Robolectric.buildService(StepDetectionService.class).create();
        assertTrue(customPedometerStarted());
    }

    // More than 30 steps within 10 s leave the step-detector sensor for the accelerometer pedometer only when allowed.
    @Test
    public void aBurstOfStepsSwitchesToTheCustomPedometerOnlyWhenAllowed() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor detector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        shadowOf(sensors).addSensor(detector);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR, true);
        for (boolean allowed : new boolean[]{false, true}) {
            client.enablePedometerWithHighBatteryUsage(allowed);
            ServiceController<StepDetectionService> service = Robolectric.buildService(StepDetectionService.class).create();
            for (int i = 0; i < 33; i++) {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(detector)
                        .setTimestamp(1_000_000_000L + i * 100_000_000L).setValues(new float[]{1f}).build());
            }
            assertEquals(allowed, customPedometerStarted());
            assertEquals(allowed ? "startCustom" : "startDefault", deviceState("stepsService"));
            service.destroy();
        }
    }

    /** Whether a start of the accelerometer pedometer was asked for since the last look. */
    private boolean customPedometerStarted() {
        boolean started = false;
        for (Intent start = shadowOf(app).getNextStartedService(); start != null; start = shadowOf(app).getNextStartedService()) {
            started |= CustomStepDetectorServiceWithWakelock.class.getName().equals(start.getComponent().getClassName());
        }
        return started;
    }

    /** The latest value logged for this device-state name, or null. */
    private String deviceState(String name) {
        Cursor cursor = DatabaseHelper.getInstance(app).query("device_state", new String[]{"state_value"},
                "state_name = ?", new String[]{name}, null, null, null);
        String value = cursor.moveToLast() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }
}
