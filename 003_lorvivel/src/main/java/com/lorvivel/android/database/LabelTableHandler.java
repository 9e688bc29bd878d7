/*
 * Saves Label objects as rows and finds one by its value, with each Label field stored in its own
 * column and read back from it. rowToJson returns null, so this table yields no JSON rows. The
 * three label lists are only emptied, through clearCaches, and nothing in this class adds to them.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.Label;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Stores label definitions in the table "lables_definitions".
 */
public class LabelTableHandler extends BaseTableHandler{

    @Override
    protected String getTableName() {
        return "lables_definitions";
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH_NEVER_ERASE;
    }

    @Override
    public JSONObject rowToJson(Cursor cursor, Consts.SyncSource source) {
        return null;
    }

    private final ArrayList<Label> cachedLabels = new ArrayList<Label>();
    private final ArrayList<Label> pendingLabels = new ArrayList<Label>();
    private final ArrayList<Label> removedLabels = new ArrayList<Label>();

    private static class InstanceHolder {
        private static final LabelTableHandler INSTANCE = new LabelTableHandler();
    }

    public static LabelTableHandler getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private LabelTableHandler() {
    }

    public void clearCaches() {
        cachedLabels.clear();
        pendingLabels.clear();
        removedLabels.clear();
    }

    /**
     * Stores getDisplayName() as the display name, while cursorToLabel restores the displayName
     * field directly, so the two need not round-trip identically.
     */
    public void saveLabel(Context context, Label deviceLabel) {
        ContentValues values = labelToValues(deviceLabel);

        DatabaseHelper.getInstance(context).insert2(getTableName(), values);
    }

    private ContentValues labelToValues(Label deviceLabel) {
        ContentValues values = new ContentValues();

        values.put("column_value", deviceLabel.value);
        values.put("column_display_name", deviceLabel.getDisplayName());
        values.put("lorvivel_id", deviceLabel.lorvivelId);
        values.put("column_priority", deviceLabel.priority);
        values.put("node_type", deviceLabel.type);
        // The column names "image_ur" and "column_thoumb_url" must match those read in
        // cursorToLabel character for character.
        values.put("image_ur", deviceLabel.imageUrl);
        values.put("column_thoumb_url", deviceLabel.imageThumbUrl);

        return values;
    }

    private Label cursorToLabel(Cursor cursor) {
        Label deviceLabel = new Label();

        deviceLabel.value = cursor.getString(cursor.getColumnIndex("column_value"));
        deviceLabel.displayName = cursor.getString(cursor.getColumnIndex("column_display_name"));
        deviceLabel.lorvivelId = cursor.getString(cursor.getColumnIndex("lorvivel_id"));
        deviceLabel.priority = cursor.getInt(cursor.getColumnIndex("column_priority"));
        deviceLabel.type = cursor.getString(cursor.getColumnIndex("node_type"));
        deviceLabel.imageUrl = cursor.getString(cursor.getColumnIndex("image_ur"));
        deviceLabel.imageThumbUrl = cursor.getString(cursor.getColumnIndex("column_thoumb_url"));

        return deviceLabel;
    }

    /**
     * A null or empty value returns null without a query. When several rows share a value, the
     * first one returned by the query is used.
     */
    public Label getByValue(Context context, String labelValue) {
        if( TextUtils.isEmpty(labelValue)) {
            return null;
        }

        Label label = null;

        String selection = "column_value = ?";
        Cursor cursor = DatabaseHelper.getInstance(context).query2(getTableName(), null, selection, new String[]{labelValue}, null, null, null, null);
        if( cursor.moveToFirst() )
            label = cursorToLabel(cursor);
        cursor.close();

        return label;
    }
}
