package com.lorvivel.command;

import android.content.ContentValues;
import android.content.Context;

import java.util.List;

import org.json.JSONArray;

public final class EngagementStore {


    /**
     * Returns true only when the insert result is greater than 0.
     */
    public static boolean saveEngagement(Context applicationContext, EngagementRecord engagement) {
        ContentValues values = engagement.toContentValues();
        return DatabaseHelper.getInstance(applicationContext).insert("lorvivel_engagements", values) > 0;
    }

    public static int deleteEngagements(Context applicationContext, List<EngagementRecord> engagements) {
        // Uses only the first and last records' ids as the range bounds. An empty list throws
        // IndexOutOfBoundsException.
        int maxId = engagements.get(engagements.size() - 1).getId();
        int minId = engagements.get(0).getId();
        String whereClause = "_id BETWEEN ? AND  ? ";
        String[] args = {String.valueOf(maxId), String.valueOf(minId)};
        return DatabaseHelper.getInstance(applicationContext).delete("lorvivel_engagements", whereClause, args);
    }

    /**
     * Keeps list order; each element is the record's own toJson() output.
     */
    public static JSONArray toJsonArray(List<EngagementRecord> engList) {
        JSONArray jsonArray = new JSONArray();
        for (EngagementRecord item : engList) {
            jsonArray.put(item.toJson());
        }
        return jsonArray;
    }
}
