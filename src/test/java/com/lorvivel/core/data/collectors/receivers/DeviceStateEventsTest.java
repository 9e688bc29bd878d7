package com.lorvivel.core.data.collectors.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.lorvivel.android.receiver.BaseStateAlertReceiver;
import com.lorvivel.android.receiver.DeviceStateMonitorReceiver;
import com.lorvivel.android.service.MiscEventsService;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.command.UserSession;
import com.lorvivel.core.data.foreground.ForegroundService;
import com.lorvivel.resources.sensors.SensorType;
import com.lorvivel.testing.SignedInApp;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** State alerts, system events, device state, next alarm and wake-up. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStateEventsTest {

    private Application app;
    private final List<String> hostCalls = new ArrayList<>();

    /** The host app's state receiver, as a host subclasses it. */
    private final BaseStateAlertReceiver host = new BaseStateAlertReceiver() {
        @Override public void onDetectedMissingPermission(Context context, String what) { hostCalls.add(what); }
        @Override public void onDetectedMissingPermissionAfterUserPressedNeverAskAgain(Context context, String what) { }
        @Override public void onSensorStateChanged(Context context, SensorType sensor, boolean remove) { hostCalls.add(sensor.name()); }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SignedInApp.freshDevice(app);
        // The session outlives a test: each starts signed out of the last one (no wake-up yet, no alert shown).
        UserSession.getInstance(app).resetPreferences();
        UserSession.getInstance(app).setPermissionHandled(true);
        UserSession.getInstance(app).setAccessToken("access-token");
    }

    private String state(String name) {
        return SignedInApp.column(app, "device_state", "state_value", "state_name = '" + name + "'");
    }

    @Test
    public void deviceStateChangesAndSnapshotsAreStoredAsStateRows() throws Exception {
        // What DeviceStateMonitorReceiver hands the service for a Wi-Fi change, then the periodic snapshot.
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class,
                new Intent("com.lorvivel.LOG_DEVICE_STATE").putExtra("com.lorvivel.EXTRA_ACTION_NAME", WifiManager.WIFI_STATE_CHANGED_ACTION)
                        .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED)).create().startCommand(0, 1);
        assertTrue(SignedInApp.idleUntil(() -> "off".equals(state("wifi"))));

        service.withIntent(new Intent("com.lorvivel.LOG_ALL_DEVICE_STATES")).startCommand(0, 2);
        assertTrue(SignedInApp.idleUntil(() -> SignedInApp.column(app, "device_state", "state_name", null).split(",").length > 1));
    }

    // A location update runs the full device-state check: Wi-Fi turned off is a "wifi" row, and the
    // unchanged airplane mode is none.
    @Test
    public void theFullStateCheckStoresTheWifiStateItself() throws Exception {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        new GoogleLocationReceiver().onReceive(app, new Intent("com.lorvivel.android.receiver.LorvivelGoogleApiClientReceiver.LOCATION_UPDATE"));
        assertTrue(SignedInApp.idleUntil(() -> "off".equals(state("wifi"))));
        assertEquals("", state("airplaneMode"));
    }

    @Test
    public void screenOnIsStoredAsAMiscEventAndOtherActionsAreNot() {
        new ScreenBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        new ScreenBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_HEADSET_PLUG));
        assertEquals("SCREEN_ON", SignedInApp.column(app, "misc_events", "event_type", null));
    }

    // The manifest's receivers hear these broadcasts here and MiscEventsService runs; each screen, power,
    // headset and Bluetooth broadcast is stored once.
    @Test
    public void eachSystemBroadcastIsStoredOnce() {
        Robolectric.buildService(MiscEventsService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("SCREEN_OFF,ACTION_POWER_DISCONNECTED,HEADSET_PLUG,ACL_CONNECTED", SignedInApp.column(app, "misc_events", "event_type", null));
    }

    @Test
    public void theNextAlarmClockIsStoredAndAMissingOneIsNot() {
        Intent changed = new Intent(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED);
        new AlarmClockReceiver().onReceive(app, changed);
        assertEquals("", state("nextAlarm"));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PendingIntent show = PendingIntent.getBroadcast(app, 0, new Intent("show"), PendingIntent.FLAG_IMMUTABLE);
        alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(1_900_000_000_000L, show), show);
        new AlarmClockReceiver().onReceive(app, changed);
        assertEquals("1900000000000", state("nextAlarm"));
    }

    @Test
    public void detachingFromTheChargerInTheMorningIsTheDaysOneWakeUp() {
        // The local time is put at 8 am.
        int utcHour = java.time.LocalTime.now(java.time.ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", ((8 - utcHour + 36) % 24) - 12)));
        Intent unplugged = new Intent(Intent.ACTION_POWER_DISCONNECTED);
        new PowerBroadcastReceiver().onReceive(app, unplugged);
        new PowerBroadcastReceiver().onReceive(app, unplugged);

        assertEquals("detached_from_charger", SignedInApp.column(app, "recognition", "source", null));
        assertEquals("ACTION_POWER_DISCONNECTED,ACTION_POWER_DISCONNECTED", SignedInApp.column(app, "misc_events", "event_type", null));
    }

    @Test
    public void leavingAirplaneModeInTheMorningIsAWakeUpAndEnteringItIsNot() {
        int utcHour = java.time.LocalTime.now(java.time.ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", ((8 - utcHour + 36) % 24) - 12)));
        new DeviceStateMonitorReceiver().onReceive(app, new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        assertEquals("", SignedInApp.column(app, "recognition", "source", null));
        new DeviceStateMonitorReceiver().onReceive(app, new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        assertEquals("out_of_airplane_mode", SignedInApp.column(app, "recognition", "source", null));
    }

    @Test
    public void aMissingLocationPermissionIsShownAsTheSdksNotification() throws Exception {
        UserSession.getInstance(app).setLocationPermissionDefined(true);
        UserSession.getInstance(app).setLorvivelHandlesStateAlert(true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        app.registerReceiver(host, new IntentFilter("com.lorvivel.android.ACTION_LORVIVEL_STATE_ALERT"));

        StateAlertManager.getInstance().handleLocationRequest(app);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = Manifest.permission.ACCESS_FINE_LOCATION.hashCode();
        assertTrue(SignedInApp.idleUntil(() -> shadowOf(notifications).getNotification(id) != null));
        assertEquals("[location]", hostCalls.toString());
    }

    // The sign-in screen removes the notification once the permission is granted; a later loss shows it again.
    @Test
    public void aGrantedPermissionRemovesItsNotificationAndALaterLossShowsItAgain() throws Exception {
        UserSession.getInstance(app).setLocationPermissionDefined(true);
        UserSession.getInstance(app).setLorvivelHandlesStateAlert(true);
        app.registerReceiver(host, new IntentFilter("com.lorvivel.android.ACTION_LORVIVEL_STATE_ALERT"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = Manifest.permission.ACCESS_FINE_LOCATION.hashCode();
        StateAlertManager.getInstance().handleLocationRequest(app);
        assertTrue(SignedInApp.idleUntil(() -> shadowOf(notifications).getNotification(id) != null));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StateAlertManager.getInstance().removeNotification(app, Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(SignedInApp.idleUntil(() -> shadowOf(notifications).getNotification(id) == null));

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StateAlertManager.getInstance().handleLocationRequest(app);
        assertTrue(SignedInApp.idleUntil(() -> shadowOf(notifications).getNotification(id) != null));
    }

    @Test
    public void theHostHandlesTheAlertsItKeepsAndNoneComeWithoutASession() {
        UserSession.getInstance(app).setLocationPermissionDefined(true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        app.registerReceiver(host, new IntentFilter("com.lorvivel.android.ACTION_LORVIVEL_STATE_ALERT"));
        StateAlertManager.getInstance().handleLocationRequest(app);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("[" + Manifest.permission.ACCESS_FINE_LOCATION + ", location]", hostCalls.toString());

        hostCalls.clear();
        UserSession.getInstance(app).setAccessToken(null);
        StateAlertManager.getInstance().handleLocationRequest(app);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("[]", hostCalls.toString());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(Manifest.permission.ACCESS_FINE_LOCATION.hashCode()));
    }
}
