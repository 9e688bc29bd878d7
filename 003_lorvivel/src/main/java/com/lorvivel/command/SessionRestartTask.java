package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.service.LorvivelService;

/**
 * Restart step of LorvivelManager.restart: starts the SDK's session service again.
 */
public class SessionRestartTask {

    public static void run(Context context) {
        context.startService(new Intent(context, LorvivelService.class));
    }
}
