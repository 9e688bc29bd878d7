/*
 * Base record for engagement events that subclasses convert to and from database rows and JSON,
 * carrying type, version, id, timestamp and feature name.
 */
package com.lorvivel.command;

import android.content.ContentValues;
import android.database.Cursor;

import com.lorvivel.core.engagement.LorvivelEngagementType;

import org.json.JSONObject;

public abstract class EngagementRecord {
    public LorvivelEngagementType type;

    protected int version;
    protected int id;
    protected long timestamp;
    protected String featureName;

    public abstract ContentValues toContentValues();
    public abstract void fromCursor(Cursor cursor);
    public abstract JSONObject toJson();
    public abstract int getId();
}
