package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.android.utils.AppStateHelper;

/**
 * Restart step of LorvivelManager.restart: starts the data collection again.
 */
public class DataRestartTask {

    public static void run(Context context) {
        AppStateHelper.startCollectionService(context);
    }
}
