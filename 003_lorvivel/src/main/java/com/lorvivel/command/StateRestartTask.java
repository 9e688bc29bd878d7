package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.android.service.commands.LocationAndActivityUpdatesRegistrationCommand;

/**
 * Restart step of LorvivelManager.restart: registers the location updates again (command 17 of the
 * built LorvivelService).
 */
public class StateRestartTask {

    public static void run(Context context) {
        LocationAndActivityUpdatesRegistrationCommand.startCommand(context, true, false, true, false,
                LocationAndActivityUpdatesRegistrationCommand.OnlyAction.OnlyLocation);
    }
}
