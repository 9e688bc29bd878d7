package com.lorvivel.command;

import android.content.Context;

/**
 * Runs the database insert off the calling thread. Integer division truncates, so 12345 ms becomes
 * 12.
 */
public final class SaveFenceThread extends Thread {

    final Context context;
    final GeofenceRecord record;
    final long timestamp;

    public SaveFenceThread(Context context, GeofenceRecord record, long timestamp) {
        this.context = context;
        this.record = record;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {

        // The timestamp is stored in seconds.
        GeofenceTableHandler.Holder.getInstance().saveFence(context.getApplicationContext(), record, timestamp / 1000);
    }
}
