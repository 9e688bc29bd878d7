/*
 * Opens PickersActivity in edit mode with a selected tile, an optional cookie and caller-supplied
 * extras. getInstance must run before startPickers, because only getInstance sets the activity
 * class that startPickers uses.
 */
package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.dashboard.activity.PickersActivity;

public final class PickersLauncher {
    protected static Class pickersActivity;
    private static PickersLauncher instance;
    public static PickersLauncher getInstance() {
    	if(instance == null) {
	        instance = new PickersLauncher();
	        pickersActivity = PickersActivity.class;
    	}
        return instance;
    }

    /**
     * Opens the pickers screen in edit mode with the given selection, adding the extra
     * parameters to the launching intent.
     */
    public static void startPickers(Context context, int tileResourceId, Consts.PickersCookie cookie, IntentParams additionalParams) {
        Intent intent = new Intent(context, pickersActivity);
        
        if(cookie != null) {
            // The cookie is sent as its enum ordinal and is left out when null.
            intent.putExtra("com.lorvivel.android.PICKERS_COOKIE", cookie.ordinal());
        }
        intent.putExtra("com.lorvivel.android.PICKERS_SHOW_EDIT", true);
        intent.putExtra("com.lorvivel.android.PICKERS_SELECTION", tileResourceId);
        intent.putExtra("com.lorvivel.android.EXTRA_MODE", 2);
        // additionalParams is dereferenced, so it must not be null.
        additionalParams.addExtras(intent);
        // NEW_TASK lets the activity start from a context that is not an Activity, such as a
        // service or the application.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
