/*
 * Turns activity reports and step counts into wake-up events through the shared WakeupBase path,
 * but only while isSuspiciousSleepTime holds. Callers reach the single lazily created instance
 * through getInstance.
 */
package com.lorvivel.android.object.wakeup;

import android.content.Context;

import com.lorvivel.command.ActivityData;

public class StepsWakeupDetector extends WakeupBase {
    private static StepsWakeupDetector instance;

    public static StepsWakeupDetector getInstance() {
        if (instance == null) {
            instance = new StepsWakeupDetector();
        }
        return instance;
    }

    public void checkAndWakeup(Context ctx, ActivityData activityData) {

        // Only activity types 2, 5 and 4 qualify. Any other type is ignored even inside the
        // morning window.
        if ((activityData.activityType == 2
                || activityData.activityType == 5
                || activityData.activityType == 4)
                && isSuspiciousSleepTime(ctx)) {
            handleWakeup(ctx, activityData);
        }
    }

    public void onStepsCounted(Context context, int nStepsSinceLastReport) {
        // The count must exceed 10, so a report of exactly 10 steps does not fire. The synthesized
        // record reuses type 5 and 100.
        if (nStepsSinceLastReport > 10 && isSuspiciousSleepTime(context)) {
            handleWakeup(context, new ActivityData(context, 5, 100, "first_10_steps_of_the_day"));
        }
    }
}
