/*
 * Detects shakes from accelerometer readings and notifies every registered ShakeListener. Each
 * reading is collapsed into one scaled average. The turning points of that average are tracked as
 * alternating troughs and peaks. A swing between them larger than shakeThreshold fires the
 * listeners when it is also comparable in size to the previous swing. All state changes happen
 * under the object's lock, so listeners run on the sensor callback thread while that lock is held.
 */
package com.lorvivel.command;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.ArrayList;

public final class ShakeDetector implements SensorEventListener
{
    /**
     * Minimum swing of the scaled average before a shake can fire; with the scale of -4, a value
     * of 10 equals a swing of 2.5 m/s² in the mean axis reading.
     */
    public float shakeThreshold = 10.0f;
    public ArrayList<ShakeListener> listeners = new ArrayList<ShakeListener>();
    private float[] lastAverage;
    private float[] calibrationOffsets;
    private float baseline;
    private float[] lastSign;
    /**
     * Row 0 holds the last trough and row 1 the last peak of the average.
     */
    private float[][] peakHistory;
    private float[] peakDelta;
    /**
     * Row that last fired a shake, or -1 after a large swing that did not fire.
     */
    private int lastDirection;

    public ShakeDetector() {
        this.lastAverage = new float[6];
        this.calibrationOffsets = new float[2];
        this.baseline = 240.0f;
        this.lastSign = new float[6];
        this.peakHistory = new float[][] { new float[6], new float[6] };
        this.peakDelta = new float[6];
        this.lastDirection = -1;
        this.calibrationOffsets[0] = -12.236594f;
        this.calibrationOffsets[1] = -4.0f;
    }

    @Override
    public final void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        synchronized (this) {
            // Readings from sensor type 3, the orientation sensor, are dropped; of the remaining
            // types only the accelerometer, type 1, changes any state.
            if (sensor.getType() == 3) {
                return;
            }
            final boolean isAccelerometer = sensor.getType() == 1;
            if (isAccelerometer) {
                float minimumAverage = 0.0f;
                for (int level = 0; level < 3; ++level) {
                    // Average = 240 - 4 * mean of the three axes; lying flat with (0, 0, 9.81) it
                    // is (720 - 39.24) / 3 ≈ 226.9.
                    minimumAverage += this.baseline + event.values[level] * this.calibrationOffsets[1];
                }
                final float average = minimumAverage / 3.0f;
                final float sign = (average > this.lastAverage[0]) ? 1 : ((average < this.lastAverage[0]) ? -1 : 0);
                // A reversal of the trend marks a peak or a trough of the averaged signal
                if (sign == -this.lastSign[0]) {
                    // Rising now means the previous average was a trough, stored in row 0; falling
                    // means a peak, stored in row 1. Two flat readings in a row also pass the
                    // reversal test, because -0.0f equals 0.0f.
                    final int idx = (sign > 0.0f) ? 0 : 1;
                    this.peakHistory[idx][0] = this.lastAverage[0];
                    final float chanDelta = Math.abs(this.peakHistory[idx][0] - this.peakHistory[1 - idx][0]);
                    // Example: previous swing 15, current 12: 12 > 10, 12 > 15 * 2 / 3 = 10 and 15
                    // > 12 / 3 = 4, so the shake fires if the direction test passes.
                    if (chanDelta > this.shakeThreshold) {
                        final boolean strongDeltaCondition = chanDelta > this.peakDelta[0] * 2.0f / 3.0f;
                        final boolean wideStepCondition = this.peakDelta[0] > chanDelta / 3.0f;
                        // After a shake fires at one row, the next turning point, at the other
                        // row, fails this test and resets lastDirection to -1, so consecutive
                        // turning points cannot both fire.
                        final boolean flippedDirectionCondition = this.lastDirection != 1 - idx;
                        if (strongDeltaCondition && wideStepCondition && flippedDirectionCondition) {
                            for (final ShakeListener listener : this.listeners) {
                                listener.onShake();
                            }
                            this.lastDirection = idx;
                        }
                        else {
                            this.lastDirection = -1;
                        }
                    }
                    // Updated at every turning point, including swings below the threshold.
                    this.peakDelta[0] = chanDelta;
                }
                this.lastSign[0] = sign;
                this.lastAverage[0] = average;
            }
        }
    }
}
