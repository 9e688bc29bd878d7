package com.lorvivel.wtf;

import android.content.Context;

import com.lorvivel.android.coordinate.LorvivelCoordinator;

/**
 * Runs a coordination request from CoordinatorService or CoordinatorJob: starting a new
 * coordination or ending it is handed to LorvivelCoordinator, which decides whether this app
 * collects.
 */
public class CoordinationManager {

    public static void coordinate(Context context, boolean startNew) {
        if (startNew) {
            LorvivelCoordinator.startCoordination(context);
        } else {
            LorvivelCoordinator.stopCoordination(context);
        }
    }
}
