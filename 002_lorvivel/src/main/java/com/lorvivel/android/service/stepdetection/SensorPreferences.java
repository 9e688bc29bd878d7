/*
 * Reads step-sensor settings from the "sensors" preferences file opened in mode 0 (private). A
 * detector type counts as enabled unless "sensor<type>" is stored as false, and sensitivity
 * defaults to 10.0, the same as StepSensorListener's default threshold.
 */
package com.lorvivel.android.service.stepdetection;

import android.content.Context;
import android.content.SharedPreferences;

public class SensorPreferences {
    public static boolean isSensorEnabled(Context ctx, int sensorType) {
        SharedPreferences settings = ctx.getSharedPreferences("sensors", 0);
        return settings.getBoolean("sensor" + sensorType, true);
    }

    public static float getSensitivity(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences("sensors", 0);
        return settings.getFloat("sensitivity", 10.0F);
    }
}
