/*
 * Feature engagement with an optional JSON trigger, included in JSON and ContentValues only when
 * present and written as a string column.
 */
package com.lorvivel.command;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorvivel.core.engagement.LorvivelEngagementType;

import org.json.JSONException;
import org.json.JSONObject;

public class TriggeredEngagement extends FeatureEngagement {

    protected JSONObject trigger;

    public TriggeredEngagement(){
        super();
        // Defaults the type to PUSH; subclasses may set it again.
        super.type = LorvivelEngagementType.PUSH;
    }

    @Override
    public final JSONObject toJson() {
        JSONObject jsonObject = super.toJson();
        // An empty JSONObject still prints as "{}", so it is included; only a null trigger is left
        // out.
        if (trigger != null && !TextUtils.isEmpty(trigger.toString())) {
            try {
                jsonObject.put("trigger", trigger);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return jsonObject;
    }

    @Override
    public final void fromCursor(Cursor cursor) {
        super.fromCursor(cursor);
        String triggerStr = cursor.getString(cursor.getColumnIndex("trigger"));
        // A null or empty trigger column leaves the trigger unchanged, and malformed JSON throws a
        // RuntimeException.
        if (TextUtils.isEmpty(triggerStr)) {
            return;
        }
        try {
            this.trigger = new JSONObject(triggerStr);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        // Without a trigger no trigger key is put, so the column's stored value is whatever the
        // database gives on insert.
        if (trigger != null && !TextUtils.isEmpty(trigger.toString())) {
            values.put("trigger", trigger.toString());
        }
        return values;
    }
}
