/*
 * Reacts to Awareness fence callbacks. When a fence with a non-empty key reports TRUE, it reads
 * that key's JSON from the private "com_lorvivel_fence_prefs" preferences, parses it into a
 * GeofenceRecord and starts a SaveFenceThread carrying the fence's last update time. Other fence
 * states are ignored.
 */
package com.lorvivel.core.data.collectors.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.awareness.fence.FenceState;
import com.lorvivel.command.SaveFenceThread;
import com.lorvivel.command.GeofenceRecord;

public class GoogleFenceReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        FenceState fenceState;

        long lastFenceUpdateTimeMillis = (fenceState = FenceState.extract(intent)).getLastFenceUpdateTimeMillis();
        String fenceKey;
        if (!TextUtils.isEmpty(fenceKey = fenceState.getFenceKey())) {

            switch(fenceState.getCurrentState()) {
                case FenceState.TRUE:
                    context = context.getApplicationContext();
                    String fenceId = fenceKey;

                    Context appContext = context;
                    GeofenceRecord fence;

                    if (context != null) {
                        String json = appContext.getSharedPreferences("com_lorvivel_fence_prefs", Context.MODE_PRIVATE).getString(fenceId, "");

                        // If fromJson returns null, the event is dropped without saving.
                        if (null != (fence = GeofenceRecord.fromJson(json))) {

                            GeofenceRecord geofenceRecord = fence;
                            Context appCtx;

                            if ((appCtx = appContext) != null) {
                                // Saving runs on its own thread, so onReceive returns without
                                // waiting for the write.
                                new SaveFenceThread(appCtx, geofenceRecord, lastFenceUpdateTimeMillis).start();
                            }
                        }
                    }

                    break;
            }

        }
    }
}
