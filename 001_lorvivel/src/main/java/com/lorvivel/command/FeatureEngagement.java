/*
 * Adds an action string to the fields the parent record writes to JSON and ContentValues and reads
 * from a Cursor. Each override calls the parent first and then handles action, so the parent's
 * keys are always present.
 */
package com.lorvivel.command;

import android.content.ContentValues;
import android.database.Cursor;

import com.lorvivel.core.engagement.LorvivelEngagementType;

import org.json.JSONException;
import org.json.JSONObject;

public class FeatureEngagement extends FeatureEngagementRecord {


    public String action;

    public FeatureEngagement() {
        super();
        // Sets the type to FEATURE. Subclass constructors run after this and may overwrite it.
        super.type = LorvivelEngagementType.FEATURE;
    }


    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();

        try {
            json.put("action", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = super.toContentValues();
        contentValues.put("action", action);
        return contentValues;
    }

    @Override
    public void fromCursor(Cursor cursor) {
        super.fromCursor(cursor);
        // The row must include an action column; a null value there leaves action null.
        this.action = cursor.getString(
                cursor.getColumnIndex("action")
        );
    }

}
