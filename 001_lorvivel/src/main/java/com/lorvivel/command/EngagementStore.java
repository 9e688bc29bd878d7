/*
 * Saves engagement records to the lorvivel_engagements table through DatabaseHelper, deletes a
 * batch of them by id range, and turns a batch into a JSONArray for upload, each record
 * serialising itself. SyncCallbackForwarder adapts a network RequestCallback to an
 * EngagementSyncCallback. On success it hands back the same records list it was built with.
 */
package com.lorvivel.command;

import android.content.ContentValues;
import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.object.BaseResponseData;

import java.util.List;

import org.json.JSONArray;

public final class EngagementStore {


    /**
     * Returns true only when the helper's insert result is above zero. The new row id is not
     * written back to the record.
     */
    public static boolean saveEngagement(Context applicationContext, EngagementRecord engagement) {
        ContentValues values = engagement.toContentValues();
        return DatabaseHelper.getInstance(applicationContext).insert("lorvivel_engagements", values) > 0;
    }

    /**
     * Deletes every row whose _id falls in the range set by the first and last records' ids, so
     * rows between them that are not in the list are deleted too. The range matches only when the
     * last id is not above the first, as in a list in descending id order: ids 9, 8, 7 give _id
     * BETWEEN 7 AND 9. An empty list throws IndexOutOfBoundsException.
     */
    public static int deleteEngagements(Context applicationContext, List<EngagementRecord> engagements) {
        int lastId = engagements.get(engagements.size() - 1).getId();
        int firstId = engagements.get(0).getId();
        String whereClause = "_id BETWEEN ? AND  ? ";
        String[] args = {String.valueOf(lastId), String.valueOf(firstId)};
        return DatabaseHelper.getInstance(applicationContext).delete("lorvivel_engagements", whereClause, args);
    }

    /**
     * Keeps list order; an empty list gives an empty array.
     */
    public static JSONArray toJsonArray(List<EngagementRecord> engList) {
        JSONArray jsonArray = new JSONArray();
        for (EngagementRecord item : engList) {
            jsonArray.put(item.toJson());
        }
        return jsonArray;
    }

    public static final class SyncCallbackForwarder implements RequestCallback {
        final EngagementSyncCallback syncCallback;
        final List records;
        final Context context;
        final EngagementStore store;

        public SyncCallbackForwarder(EngagementStore store, EngagementSyncCallback syncCallback, List records, Context context) {
            this.store = store;
            this.syncCallback = syncCallback;
            this.records = records;
            this.context = context;
        }

        /**
         * The response and uiData are not read; the callback gets the forwarder's own records
         * list.
         */
        @Override
        public void onResultSuccess(BaseResponseData result, Object uiData) {
            if(this.syncCallback != null) {
                this.syncCallback.onSuccess(this.records);
            }

        }

        /**
         * The error is logged before the callback is told, so with a null callback only the log
         * happens.
         */
        @Override
        public void onResultError(String error, Object uiData) {
            Logger.log(this.context, Logger.Level.ERROR, Logger.Category.NETWORK, Logger.Type.SYNC, "LorvivelEngagementsCore", "syncEngagements:execute:onResultError", error);
            if(this.syncCallback != null) {
                this.syncCallback.onError();
            }

        }
    }
}
