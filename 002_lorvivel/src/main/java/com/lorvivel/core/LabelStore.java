/*
 * Stores Label objects as rows of lables_definitions and reads them back one at a time by value.
 * saveLabel and the calls that begin and end a transaction run under one static lock, so these
 * calls from different threads do not overlap on the database. clearCache empties the three
 * in-memory label lists together.
 */
package com.lorvivel.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.Label;

import java.util.ArrayList;

import org.json.JSONObject;

public class LabelStore extends BaseSyncHandler {

    private static final Object lock = new Object();
    private final ArrayList<Label> labelCache = new ArrayList<Label>();
    private final ArrayList<Label> labelBackup = new ArrayList<Label>();
    private final ArrayList<Label> labelPending = new ArrayList<Label>();

    /**
     * The holder class loads on the first getInstance call, so the single instance is created
     * lazily, and class initialization makes that creation thread-safe.
     */
    private static class InstanceHolder{private static final LabelStore instance = new LabelStore();}

    public static LabelStore getInstance() {
        return InstanceHolder.instance;
    }

    private LabelStore() {

    }


    /**
     * The lock is held only while the transaction starts, not for its whole length.
     */
    public void beginTransaction(Context appContext){
        synchronized (lock){
            DatabaseManager.getInstance(appContext).getDatabase().beginTransaction();
        }
    }

    public void clearCache() {
        labelCache.clear();
        labelBackup.clear();
        labelPending.clear();
    }

    public void endTransaction(Context context){
        synchronized (lock){
            DatabaseManager.getInstance(context).getDatabase().endTransaction();
        }
    }

    public void saveLabel(Context context, Label label){
        synchronized (lock){
            ContentValues contentValues = labelToValues(label);
            DatabaseManager.getInstance(context).getDatabase().insert(getTableName(), null, contentValues);
        }
    }

    public void setTransactionSuccessful(Context context){
        DatabaseManager.getInstance(context).getDatabase().setTransactionSuccessful();
    }

    @Override
    public String getTableName() {
        return "lables_definitions";
    }

    /**
     * labelFromCursor reads back the same column names, so the two methods must change together.
     */
    private ContentValues labelToValues(Label label) {
        ContentValues values = new ContentValues();
        values.put("column_value", label.value);
        values.put("column_display_name", label.getDisplayName());
        values.put("lorvivel_id", label.lorvivelId);
        values.put("column_priority", label.priority);
        values.put("node_type", label.type);
        values.put("image_ur", label.imageUrl);
        values.put("column_thoumb_url", label.imageThumbUrl);
        return values;
    }


    @Override
    public JSONObject toJsonRecord(Cursor cursor, Consts.SyncSource source) {
        return null;
    }

    private Label labelFromCursor(Cursor cursor) {
        Label label = new Label();
        label.value = cursor.getString(cursor.getColumnIndex("column_value"));
        label.displayName = cursor.getString(cursor.getColumnIndex("column_display_name"));
        label.lorvivelId = cursor.getString(cursor.getColumnIndex("lorvivel_id"));
        label.priority = cursor.getInt(cursor.getColumnIndex("column_priority"));
        label.type = cursor.getString(cursor.getColumnIndex("node_type"));
        label.imageUrl = cursor.getString(cursor.getColumnIndex("image_ur"));
        label.imageThumbUrl = cursor.getString(cursor.getColumnIndex("column_thoumb_url"));
        return label;
    }

    public Label getByValue(Context context, String value) {
        // A null or empty value returns null without a query. Otherwise the result is the first
        // row whose column_value equals value exactly, or null if there is none.
        if (TextUtils.isEmpty(value)){
            return null;
        }
        Label res = null;
        String where = "column_value = ?";
        String[] whereArgs = new String[]{value};
        Cursor cur = DatabaseManager.getInstance(context).getDatabase().query(getTableName(),null,where,whereArgs,null,null,null);
        if (cur.moveToFirst()){
            res = labelFromCursor(cur);
        }
        cur.close();
        return res;
    }
}
