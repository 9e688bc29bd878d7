package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.android.object.wakeup.WakeupBase;

/**
 * Turns three device events into wake-up triggers: reaching a step count, leaving the charger and
 * leaving airplane mode. Each passes an ActivityRecord named by its subtype to
 * handleWakeUpDetected, but only when shouldWakeUp from WakeupBase allows it.
 */
public final class WakeupTriggers extends WakeupBase {
    private static WakeupTriggers instance;

    /**
     * Lazily creates one shared instance on first call.
     */
    public static WakeupTriggers getInstance() {
        if (instance == null)
            instance = new WakeupTriggers();
        return instance;
    }

    public final void onStepsReached(final Context context, final int steps) {
        // The step count is checked first, so shouldWakeUp is not called for counts below 3.
        if (steps >= 3 && shouldWakeUp(context))
            handleWakeUpDetected(context, createTrigger(context, "first_10_steps_of_the_day"));
    }

    public final void onDetachedFromCharger(final Context context) {
        if (shouldWakeUp(context))
            handleWakeUpDetected(context, createTrigger(context, "detached_from_charger"));
    }

    public final void onOutOfAirplaneMode(final Context context) {
        if (shouldWakeUp(context))
            handleWakeUpDetected(context, createTrigger(context, "out_of_airplane_mode"));
    }

    /**
     * Every trigger uses the same two fixed numbers and differs only by subtype.
     */
    public static ActivityRecord createTrigger(final Context context, final String subtype) {
        return new ActivityRecord(context, 5, 100, subtype);
    }
}
