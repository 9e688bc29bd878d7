package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lorvivel.android.service.LorvivelService;

/**
 * Restart step of LorvivelManager.restart: syncs the user's subscriptions again (command 40 of the
 * built LorvivelService), when there is a user.
 */
public class UserRestartTask {

    public static void run(Context context, String userId) {
        if (!TextUtils.isEmpty(userId)) {
            Intent intent = new Intent(context, LorvivelService.class);
            intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 40);
            context.startService(intent);
        }
    }
}
