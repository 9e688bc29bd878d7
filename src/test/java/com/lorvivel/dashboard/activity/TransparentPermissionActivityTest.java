package com.lorvivel.dashboard.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.service.StateAlertService;
import com.lorvivel.command.UserSession;
import com.lorvivel.resources.sensors.SensorType;
import com.lorvivel.server.AndroidKeyStoreStandIn;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The invisible activity that a state-alert notification opens. */
@RunWith(RobolectricTestRunner.class)
public class TransparentPermissionActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        UserSession.getInstance(app).setPermissionHandled(true);
    }

    /** Posts the alert as StateAlertService does and opens the activity its notification holds. */
    private TransparentPermissionActivity openFromAlert(Consts.LorvivelStateAlert alert, int info) {
        Map<String, Object> input = new HashMap<>();
        input.put("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", alert.ordinal());
        input.put("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", info);
        StateAlertService.showStateAlert(app, input);
        Notification alertNotification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(info);
        return Robolectric.buildActivity(TransparentPermissionActivity.class,
                shadowOf(alertNotification.contentIntent).getSavedIntent()).setup().get();
    }

    @Test
    public void permissionAlertAsksForFineLocationAndItsAnswerLetsTheNextAlertShow() {
        TransparentPermissionActivity activity = openFromAlert(Consts.LorvivelStateAlert.Permission, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1789, request.requestCode);
        assertArrayEquals(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, request.requestedPermissions);
        assertFalse(UserSession.getInstance(app).isPermissionHandled());

        // Denied with no further prompts: handled, the activity closes and the dialog is not offered again.
        activity.onRequestPermissionsResult(1789, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertTrue(UserSession.getInstance(app).isPermissionHandled());
        assertFalse(UserSession.getInstance(app).getShouldDisplayPermissionLocationDialog());
    }

    @Test
    public void sensorAlertOpensTheSensorsSettingsAndClosesWhenTheyReturn() {
        TransparentPermissionActivity activity = openFromAlert(Consts.LorvivelStateAlert.Sensor, SensorType.location.ordinal());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", settings.intent.getAction());
        assertFalse(activity.isFinishing());

        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
