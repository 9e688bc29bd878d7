/*
 * Detects steps from accelerometer samples. Each sample's three axes are averaged on a scaled,
 * inverted scale, and the listener tracks when that signal changes direction. At each turning
 * point it compares the swing from the opposite turning point with the threshold and with the
 * previous swing, and it notifies every registered StepListener when the checks pass. Only index 0
 * of the per-axis arrays is read or written here. All state is updated inside synchronized(this).
 */
package com.lorvivel.android.service.stepdetection;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.ArrayList;

public class StepSensorListener implements SensorEventListener {
    private float threshold = 10.0F;
    private float[] lastValues = new float[6];
    private float[] coefficients = new float[2];
    private float offset;
    private float[] lastSigns = new float[6];
    private float[][] peaks = {new float[6], new float[6]};
    private float[] peakDiffs = new float[6];
    private int lastPeakSign = -1;
    private ArrayList<StepListener> listeners = new ArrayList<>();

    /**
     * fps is 480, so offset is 240 and coefficients[1] is about -4.0; coefficients[0] is about
     * -12.24.
     */
    public StepSensorListener() {
        int fps = 8*60;
        this.offset = fps * 0.5F;
        this.coefficients[0] = -(fps * 0.5F * 0.05098581F);
        this.coefficients[1] = -(fps * 0.5F * 0.016666668F);
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public void addListener(StepListener listener) {
        this.listeners.add(listener);
    }

    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        synchronized(this) {
            // Type 3 is Sensor.TYPE_ORIENTATION and type 1 is Sensor.TYPE_ACCELEROMETER, so only
            // accelerometer samples reach the step logic.
            if(sensor.getType() != 3) {
                int j = sensor.getType() == 1 ? 1 : 0;
                if(j == 1) {
                    float vSum = 0.0F;

                    for(int k = 0; k < 3; k++) {
                        // Each axis maps to 240 - 4v; for values (0, 0, 9.81) the sum is 240 + 240
                        // + 200.76 = 680.76, giving vlen3 = 226.92.
                        vSum += this.offset + event.values[k] * this.coefficients[j];
                    }

                    int axis = 0;
                    float vlen3 = vSum / 3.0F;
                    float diffSign = vlen3 > this.lastValues[axis] ? 1 : (vlen3 < this.lastValues[axis] ? -1 : 0);
                    // a change of direction marks a peak or a valley
                    if(diffSign == -this.lastSigns[axis]) {
                        // Rising after falling means the last value was a low point, stored in
                        // peaks[0]; falling after rising stores a high point in peaks[1]. A flat
                        // sign after a flat sign also matches, because 0.0F equals -0.0F, and that
                        // case is stored in peaks[1].
                        int extremeIndex = diffSign > 0.0F ? 0 : 1;
                        this.peaks[extremeIndex][axis] = this.lastValues[axis];
                        float diff = Math.abs(this.peaks[extremeIndex][axis] - this.peaks[1 - extremeIndex][axis]);
                        if(diff > this.threshold) {
                            // With a previous swing of 15 and a new swing of 12 at threshold 10,
                            // both checks pass (12 > 10 and 15 > 4); a previous swing of 30 fails
                            // the first check, since 12 is not above 20.
                            boolean largerThanPrevious = diff > this.peakDiffs[axis] * 2.0F / 3.0F;
                            boolean previousLargeEnough = this.peakDiffs[axis] > diff / 3.0F;
                            // After a step at one kind of turning point, the next step at the
                            // opposite kind is refused and the sign is reset to -1, so at most one
                            // step is counted per up-and-down cycle.
                            boolean notOpposite = this.lastPeakSign != 1 - extremeIndex;
                            if(largerThanPrevious && previousLargeEnough && notOpposite) {
                                for (StepListener l : this.listeners) {
                                    l.onStep();
                                }

                                this.lastPeakSign = extremeIndex;
                            } else {
                                this.lastPeakSign = -1;
                            }
                        }

                        // The swing is recorded at every turning point, including those below the
                        // threshold, so the next comparison always uses the most recent swing.
                        this.peakDiffs[axis] = diff;
                    }

                    this.lastSigns[axis] = diffSign;
                    this.lastValues[axis] = vlen3;
                }
            }
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
