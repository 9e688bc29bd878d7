package com.lorvivel.command;

import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.monitoring.SystemMonitor;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads rows of the "monitoring" table as log items with category SYSTEM and source MONITORING.
 * Both constructors fix the sync type to MONITORING.
 */
public final class MonitoringSync extends DebugLogsSync {

    protected MonitoringSync(Context context, SyncSource syncSource, SyncCallback syncCallback) {
        super(context, syncSource, syncCallback);
    }

    // forced variant; the byte parameter only tells the two constructors apart
    protected MonitoringSync(Context context, SyncSource syncSource, SyncCallback syncCallback, byte forcedMarker) {
        // Passes true as the force flag. The byte value itself is never read.
        super(context, true, syncSource, syncCallback);
    }

    @Override
    public final SyncType getSyncType() {
        return SyncType.MONITORING;
    }

    @Override
    protected final long getMinSyncInterval() {
        // 3000000 ms is 50 minutes. The minimum and regular intervals are equal, so there is no
        // earlier window.
        return 3000000L;
    }

    @Override
    protected final long getSyncInterval() {
        return 3000000L;
    }

    @Override
    protected final JSONArray getLocalLogs() {
        JSONArray localLogs = new JSONArray();
        Cursor cursor = DatabaseHelper.getInstance(context).query("monitoring", null, null, null, "_id", "_id", "500");
        // A null cursor gives an empty array, so no monitoring rows are sent.
        if (cursor == null) {
            return localLogs;
        }
        JSONObject item;
        while (cursor.moveToNext()) {
            SystemMonitor monitor = SystemMonitor.fromCursor(cursor);
            try {
                item = new JSONObject();
                // The row _id goes out as "id" so that after a successful upload exactly these
                // rows can be deleted by id.
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                item.put("id", id);
                item.put("timestamp", monitor.triggeredAt);
                item.put("category", Logger.Category.SYSTEM.name());
                item.put("source", Logger.Type.MONITORING.name());
                JSONObject content = new JSONObject();
                content.put("action_id", monitor.actionId);
                content.put("action", monitor.action.name());
                content.put("type", monitor.actionType.name());
                content.put("triggered_at", monitor.triggeredAt);
                content.put("trigger", monitor.trigger);
                content.put("ext_info", monitor.extInfo);
                content.put("result", monitor.result.name());
                item.put("content_dict", content);
                localLogs.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        cursor.close();
        return localLogs;
    }

    @Override
    public final void onResultSuccess(BaseResponseData baseResponseData, Object requestData) {
        try {
            // delete all sentToServer items
            JSONArray items = requestBody.getJSONArray("data");
            // Rows are deleted before handing over to the superclass, so a follow-up batch does
            // not read them again.
            MonitoringTableHandler.deleteByIds(context, items);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.onResultSuccess(baseResponseData, requestData);
    }
}
