/*
 * Engagement record carrying SDK and app versions along with its timestamp and type, kept in a
 * table row and serialised to JSON. JSON keys are camelCase, while column names are snake_case.
 */
package com.lorvivel.command;

import android.content.ContentValues;
import android.database.Cursor;

import com.lorvivel.core.engagement.LorvivelEngagementType;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkEngagement extends EngagementRecord {

    protected String appVersion;

    protected String sdkVersion;

    public SdkEngagement() {
        // Stamps the record with DateUtils.nowSeconds() when it is made; fromCursor later
        // overwrites this with the stored timestamp.
        super.timestamp = DateUtils.nowSeconds();
    }

    public final void setSdkVersion(final String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public final void setAppVersion(final String appVersion) {
        this.appVersion = appVersion;
    }

    @Override
    public final int getId() {
        return super.id;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("timestamp", super.timestamp);
            // The type is written as its lower-case name, so PUSH becomes "push".
            jsonObject.put("type", super.type.name().toLowerCase());
            jsonObject.put("sdkVersion", sdkVersion);
            jsonObject.put("appVersion", appVersion);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return jsonObject;
    }

    @Override
    public ContentValues toContentValues() {
        // The id is not written, and fromCursor reads it back from the _id column.
        ContentValues values = new ContentValues();
        values.put("timestamp", super.timestamp);
        // Stored as an ordinal, so reordering LorvivelEngagementType changes the meaning of rows
        // already saved.
        values.put("type", super.type.ordinal());
        values.put("sdk_version", sdkVersion);
        values.put("app_version", appVersion);
        return values;
    }

    @Override
    public void fromCursor(Cursor cursor) {
        super.id = cursor.getInt(cursor.getColumnIndex("_id"));
        int typeIndex = cursor.getInt(cursor.getColumnIndex("type"));
        LorvivelEngagementType[] types = LorvivelEngagementType.values();
        // The stored ordinal indexes values() directly; a number outside that range throws
        // ArrayIndexOutOfBoundsException.
        super.type = types[typeIndex];
        super.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        sdkVersion = cursor.getString(cursor.getColumnIndex("sdk_version"));
        appVersion = cursor.getString(cursor.getColumnIndex("app_version"));
    }
}
