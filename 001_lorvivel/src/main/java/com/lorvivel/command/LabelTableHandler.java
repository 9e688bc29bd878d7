package com.lorvivel.command;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorvivel.android.database.BaseTableHandler;
import com.lorvivel.android.consts.Consts.SyncSource;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Gives access to "lables_definitions" rows. The single instance comes from Holder.
 */
public final class LabelTableHandler extends BaseTableHandler {

    public final ArrayList<NamedLocation> labels = new ArrayList<NamedLocation>();
    public final ArrayList<NamedLocation> labelBuffer = new ArrayList<NamedLocation>();
    public final ArrayList<NamedLocation> labelCache = new ArrayList<NamedLocation>();

    public static final class Holder {

        private static final LabelTableHandler INSTANCE = new LabelTableHandler();

        public static LabelTableHandler getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Private, so the Holder instance is the only one.
     */
    private LabelTableHandler() {
    }

    @Override
    protected final String getTableName() {
        return "lables_definitions";
    }

    @Override
    protected final Priority getPriority() {
        return Priority.HIGH_NEVER_ERASE;
    }

    /**
     * Returns the first row whose column_value equals value. Returns null when value is null or
     * empty, nothing matches, no cursor comes back, or reading the row throws.
     */
    public static NamedLocation findByValue(Context context, String value) {

        if (TextUtils.isEmpty(value)) {
            return null;
        }

        NamedLocation node = null;

        String selection = "column_value = ?";
        String[] selectionArgs = new String[]{value};

        DatabaseHelper database = DatabaseHelper.getInstance(context);
        Cursor cursor = database.query("lables_definitions", null, selection, selectionArgs, null, null, null);

        // Any exception while reading leaves node null, and the cursor is closed on every path.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    NamedLocation namedLocation = new NamedLocation();
                    // These column names must match the table exactly as spelled here, including
                    // "image_ur" and "column_thoumb_url".
                    namedLocation.value = cursor.getString(cursor.getColumnIndex("column_value"));
                    namedLocation.displayName = cursor.getString(cursor.getColumnIndex("column_display_name"));
                    namedLocation.lorvivelId = cursor.getString(cursor.getColumnIndex("lorvivel_id"));
                    namedLocation.priority = cursor.getInt(cursor.getColumnIndex("column_priority"));
                    namedLocation.type = cursor.getString(cursor.getColumnIndex("node_type"));
                    namedLocation.imageUrl = cursor.getString(cursor.getColumnIndex("image_ur"));
                    namedLocation.imageThumbUrl = cursor.getString(cursor.getColumnIndex("column_thoumb_url"));

                    node = namedLocation;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        return node;
    }

    /**
     * Always returns null for this table, so callers must handle a null result.
     */
    @Override
    public final JSONObject cursorToJson(Cursor cursor, SyncSource syncSource) {
        return null;
    }

    /**
     * Empties "lables_definitions" before a newly fetched label catalogue is stored in it.
     */
    public final void initialize(Context context) {
        DatabaseHelper.getInstance(context).delete(getTableName(), null, null);
    }
}
