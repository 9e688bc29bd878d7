/*
 * Callback that a step detector calls once for each detected step.
 */
package com.lorvivel.android.service.stepdetection;

interface StepListener {
    void onStep();
}
