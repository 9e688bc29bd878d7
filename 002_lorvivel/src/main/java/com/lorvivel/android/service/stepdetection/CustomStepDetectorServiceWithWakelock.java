/*
 * Runs the accelerometer step detector while holding a partial wake lock, so counting can go on
 * with the screen off. Starting detection acquires the lock and, on Lollipop and above when
 * NetworkUtils reports a step detector, schedules job 555 for
 * StopCustomStepDetectorServiceWithWakeLock. Stopping releases the lock, and onDestroy records an
 * end-of-service state before it stops.
 */
package com.lorvivel.android.service.stepdetection;

import android.os.Build;
import android.os.PowerManager;

import com.lorvivel.android.service.DeviceStateMonitorService;
import com.lorvivel.android.service.StopCustomStepDetectorServiceWithWakeLock;
import com.lorvivel.android.database.DeviceStateStore;
import com.lorvivel.core.NetworkUtils;
import com.lorvivel.core.ServiceScheduler;

public class CustomStepDetectorServiceWithWakelock extends CustomStepDetectorService {
    private PowerManager.WakeLock wakeLock = null;

    @Override
    protected void startDetection() {
        super.startDetection();
        acquireWakeLock();

        if(NetworkUtils.hasStepDetector(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ServiceScheduler.getInstance().scheduleJob(this, 555, 1200000L, StopCustomStepDetectorServiceWithWakeLock.class, 0, null);
        }
    }

    private void acquireWakeLock() {
        if(wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
            // Not reference counted, so repeated acquire calls from repeated starts are undone by
            // a single release.
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }
    @Override
    protected void stopDetection() {
        super.stopDetection();
        try{
            // Exceptions from release are swallowed, so stopDetection can be called when the lock
            // is no longer held.
            if ( wakeLock != null)
                wakeLock.release();
        } catch (Exception e){}

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The state row is written before detection stops; its source is the continuous value of
        // DeviceStateMonitorService.Source.
        DeviceStateStore.getInstance().insertState(this, "stepsService", "endCustom", DeviceStateMonitorService.Source.continuous.name());
        stopDetection();
    }

    @Override
    protected int getDetectorType() {
        // Type 2 gives this variant its own enable key "sensor2" and its own broadcast tag.
        return 2;
    }
}
