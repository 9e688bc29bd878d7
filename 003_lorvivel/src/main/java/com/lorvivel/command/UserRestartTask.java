package com.lorvivel.command;

import android.content.Context;
import android.text.TextUtils;

/**
 * Restart step of LorvivelManager.restart: syncs the user's subscriptions again, when there is a
 * user.
 */
public class UserRestartTask {

    public static void run(Context context, String userId) {
        if (!TextUtils.isEmpty(userId)) {
            GetSubscriptionsCommand.startSubscriptionsSync(context);
        }
    }
}
