package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.android.service.LorvivelService;

/**
 * Restart step of LorvivelManager.restart: registers the location updates again if they stopped.
 */
public class StateRestartTask {

    public static void run(Context context) {
        LocationRegistrationCommand.restartLocationIfNecessary(context, LorvivelService.class);
    }
}
