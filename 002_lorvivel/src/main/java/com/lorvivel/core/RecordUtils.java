/*
 * Converts lists of ActivityRecord to and from JSON and reorders them by activityType.
 * Serialization runs under one static lock and can tag each object with a sync source; parsing
 * skips elements it cannot read.
 */
package com.lorvivel.core;

import android.content.Context;

import com.lorvivel.android.consts.Consts;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  RecordUtils  {

    /**
     * Each record goes into slot activityType, which must be 0 to 9 or an
     * ArrayIndexOutOfBoundsException is thrown. The output keeps one record per type in ascending
     * order, and a later record replaces an earlier one of the same type: types A=3, B=1, C=3 give
     * [B, C].
     */
    public static  ArrayList<ActivityRecord> orderBySlot(ArrayList<ActivityRecord> aRecords) {
        ActivityRecord[] slots = new ActivityRecord[10];

        for (int i = 0; i < slots.length; i++) {
            slots[i] = null;
        }
        for (ActivityRecord record : aRecords) {
            slots[record.activityType] = record;
        }

        ArrayList<ActivityRecord> output = new ArrayList<ActivityRecord>();
        for (int i = 0; i < slots.length; i++) {
            ActivityRecord record = slots[i];
            if (record != null) {
                output.add(record);
            }
        }

        return  output;
    }

    private static final Object lock = new Object();

    public static JSONArray toJsonArray(ArrayList<ActivityRecord> records, Consts.SyncSource source) {
        synchronized (lock) {

            JSONArray itemsJson = new JSONArray();

            try {
                for (ActivityRecord record : records) {
                    // Each record is rebuilt from its own JSON before being serialized again, and
                    // the extra field goes only on that new object.
                    ActivityRecord sdkRecord = new ActivityRecord(record.context, record.toJson());
                    JSONObject jsonRecord = sdkRecord.toJson();
                    if (source != null) {
                        jsonRecord.put("syncSource", source);
                    }
                    itemsJson.put(jsonRecord);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return itemsJson;
        }
    }

    public  static ArrayList<ActivityRecord> fromJsonArray(Context context, JSONArray jsonArray) {
        ArrayList<ActivityRecord> records = new ArrayList<ActivityRecord>();

        if (jsonArray == null) {
            // A null array gives an empty list, never null.
            return records;
        }

        for (int i = 0; i < jsonArray.length(); i++)
        {
            try {
                // A failing element is skipped and the rest are still read, so the result can be
                // shorter than the array.
                records.add(new ActivityRecord(context, jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return records;
    }

    /**
     * Returns a new list holding the same record objects in the same order, typed as
     * ActivityRecord2.
     */
    public static ArrayList<ActivityRecord2> toBaseList(ArrayList<ActivityRecord> records) {
        ArrayList<ActivityRecord2> output = new ArrayList<ActivityRecord2>();
        for (ActivityRecord record : records) {
            output.add(record);
        }

        return output;
    }

}
