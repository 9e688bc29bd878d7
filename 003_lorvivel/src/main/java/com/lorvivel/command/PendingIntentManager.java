package com.lorvivel.command;

import android.app.PendingIntent;
import android.content.Context;

/**
 * Holds the one stored PendingIntent; ClearPendingIntentCommand clears it by setting null.
 */
public class PendingIntentManager {

    private static PendingIntentManager instance;
    private PendingIntent pendingIntent;

    private PendingIntentManager() {
    }

    public static synchronized PendingIntentManager getInstance(Context context) {
        if (instance == null) {
            instance = new PendingIntentManager();
        }
        return instance;
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }
}
