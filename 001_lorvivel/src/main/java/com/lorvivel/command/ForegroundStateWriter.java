/*
 * A Runnable that, when run, inserts one prepared state row through
 * DeviceStateReporter.logStateValues, so the write can be posted elsewhere; a null row is ignored.
 */
package com.lorvivel.command;

import android.content.ContentValues;
import android.content.Context;

public final class ForegroundStateWriter implements Runnable {
    final Context context;
    final ContentValues values;

    public ForegroundStateWriter(Context context, ContentValues values) {
        this.context = context;
        this.values = values;
    }

    @Override
    public final void run() {
        DeviceStateReporter.logStateValues(context, values);
    }
}
