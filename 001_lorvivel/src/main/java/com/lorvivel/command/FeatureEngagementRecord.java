/*
 * Engagement record for a feature attempt that adds a value, a feature name and an instance id to
 * the fields its SdkEngagement parent writes and reads. toJson and toContentValues extend the
 * parent's output, and fromCursor reads the three extra columns back.
 */
package com.lorvivel.command;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorvivel.core.engagement.LorvivelEngagementType;

import org.json.JSONException;
import org.json.JSONObject;

public class FeatureEngagementRecord extends SdkEngagement {
    protected String value;
    protected String instanceId;

    public FeatureEngagementRecord() {
        this.type = LorvivelEngagementType.ATTEMPT;
        this.version = -1;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    public final void setFeatureName(String name) {
        this.featureName = name;
    }

    public final void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            // Null or empty feature name and instance id are left out, whereas an empty value is
            // still written; org.json's put with a null value removes the key instead.
            if (!TextUtils.isEmpty(this.featureName)) {
                json.put("featureName", featureName);
            }

            if (!TextUtils.isEmpty(this.instanceId)) {
                json.put("instanceId", instanceId);
            }

            json.put("value", value);
            return json;
        } catch (JSONException e) {
            // JSONException is rethrown unchecked, so callers never receive partial JSON.
            throw  new RuntimeException(e);
        }
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();

        // Only non-empty strings become columns, so empty fields are not written at all.
        if (!TextUtils.isEmpty(this.value)) {
            values.put("value", this.value);
        }

        if (!TextUtils.isEmpty(this.featureName)) {
            values.put("feature_name", this.featureName);
        }

        if (!TextUtils.isEmpty(this.instanceId)) {
            values.put("instance_id", this.instanceId);
        }

        return values;
    }

    @Override
    public void fromCursor(Cursor cursor) {
        super.fromCursor(cursor);
        // Column names match those toContentValues writes; getColumnIndex returns -1 when a column
        // is absent from the cursor.
        this.value = cursor.getString(cursor.getColumnIndex("value"));
        this.featureName = cursor.getString(cursor.getColumnIndex("feature_name"));
        this.instanceId = cursor.getString(cursor.getColumnIndex("instance_id"));
    }
}
