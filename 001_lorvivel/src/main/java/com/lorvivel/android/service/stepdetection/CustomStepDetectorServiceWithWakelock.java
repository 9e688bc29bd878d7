/*
 * Extends the accelerometer step counter so that a partial CPU wake lock is held from
 * startDetection until stopDetection, and the device keeps counting with the screen off. On API
 * 21+ with a step detector present, it also schedules a STOP_CUSTOM_STEP_DETECTOR task 15 minutes
 * out through LorvivelController.
 */
package com.lorvivel.android.service.stepdetection;

import android.os.Build;
import android.os.PowerManager;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.service.StopCustomStepDetectorServiceWithWakeLock;
import com.lorvivel.command.NetworkUtils;
import com.lorvivel.command.LorvivelController;

/**
 * A version of {@link CustomStepDetectorService} which holds a CPU wake lock while detecting steps
 */
public class CustomStepDetectorServiceWithWakelock extends CustomStepDetectorService {

    private PowerManager.WakeLock wakeLock = null;

    @Override
    protected final void startDetection() {
        super.startDetection();

        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
            // The wake lock is not reference counted, so several startDetection calls still need
            // only one release to free it.
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();

        /*
         Schedule stopping the service after 15 min
          */
        if (NetworkUtils.hasStepDetector(this) && Build.VERSION.SDK_INT >= 21) {
            // 900000 ms is 15 minutes; the stop task is scheduled only when both the step-detector
            // and API 21 conditions hold.
            LorvivelController.getInstance().scheduleTask(this, Consts.Reserved.STOP_CUSTOM_STEP_DETECTOR, 900000L, StopCustomStepDetectorServiceWithWakeLock.class, null);
        }
    }

    @Override
    protected final void stopDetection() {
        super.stopDetection();

        /* release cpu wake lock to allow cpu to sleep */
        try {
            if (wakeLock != null) {
                // Any exception raised by release is swallowed, so stopDetection can be called
                // more than once without failing.
                wakeLock.release();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Running stopDetection on destroy unregisters the sensor listener and releases the wake
        // lock, so neither outlives the service.
        stopDetection();
    }

    @Override
    protected final int getDetectorType() {
        // The value 2 is also used in the broadcast extras and in the "sensor2" enable preference
        // key.
        return 2;
    }

}
