/*
 * Starts the pickers activity through a single shared launcher that packs the selection, mode,
 * edit flag, optional cookie and caller extras into one intent. The target class lives in a
 * protected static field, so it can be swapped.
 */
package com.lorvivel.core;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.command.IntentParams;
import com.lorvivel.dashboard.activity.PickersActivity;

public class PickersLauncher {
	private static PickersLauncher instance;
	protected static Class activityClass;

	public static PickersLauncher getInstance() {
		if (instance == null) {
			instance = new PickersLauncher();
			// The target class is assigned only when the instance is first created, so a value set
			// before the first getInstance call is overwritten.
			activityClass = PickersActivity.class;
		}

		return instance;
	}

	public void launch(Context context, int selection, int mode, Consts.PickersCookie cookie, boolean isEdit, IntentParams extras) {
		context.startActivity(createIntent(context, selection, mode, cookie, isEdit, extras));
	}

	private Intent createIntent(Context context, int selection, int mode, Consts.PickersCookie cookie, boolean isEdit, IntentParams extras) {
		Intent intent = new Intent(context, activityClass);
		if (cookie != null) {
			// The cookie is sent as its enum ordinal, and a null cookie leaves the extra out. The
			// receiver has to map the int back to the same enum order.
			intent.putExtra("com.lorvivel.android.PICKERS_COOKIE", cookie.ordinal());
		}
		intent.putExtra("com.lorvivel.android.PICKERS_SHOW_EDIT", isEdit);
		intent.putExtra("com.lorvivel.android.PICKERS_SELECTION", selection);
		intent.putExtra("com.lorvivel.android.EXTRA_MODE", mode);
		if (extras != null) {
			extras.addExtras(intent);
		}

		// Needed because the context passed in need not be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
