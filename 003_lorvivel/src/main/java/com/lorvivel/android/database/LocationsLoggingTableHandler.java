package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import org.sqlite.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.os.Build;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.core.NetworkUtils;
import com.lorvivel.command.LorvivelManager;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores each location fix as a JSON text blob, plus a millisecond timestamp column used for
 * ordering, range updates and deletion.
 */
public class LocationsLoggingTableHandler extends BaseTableHandler implements RetentionAware{

    public enum LocationSource {
        continuous,
        onDemand,
        otherApps,
        none
    }

    public static LocationsLoggingTableHandler getInstance() {
        if(instance == null){
            instance = new LocationsLoggingTableHandler();
        }
        return instance;
    }

    private static LocationsLoggingTableHandler instance = null;

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }

    @Override
    protected String getTableName() {
        return "location_loging";
    }

    @Override
    public JSONObject rowToJson(Cursor cursor, Consts.SyncSource source) {
        String json = null;
        JSONObject obj = null;
        try {
            // An empty cursor yields null, and so does a stored blob that doesn't parse.
            if(cursor != null && cursor.getCount()>0){
                json = cursor.getString(cursor.getColumnIndex("location_json_data"));
                obj = new JSONObject(json);
                if(source != null) {
                    obj.put("syncSource", source);
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return obj;
    }

    @Override
    public String getTimestampColumn() {
        return "location_json_data";
    }

    @Override
    protected String buildSelection(String additionalSelection) {
        // Only rows not yet marked synced are selected. The passed selection is not used.
        return "synced_with_server = 'no'";
    }

    private SQLiteStatement minTimestampStatement;

    private ContentValues buildContentValues(Context context, Location location, LocationSource source) {

        ContentValues values = new ContentValues();
        try {
            JSONObject location_data_json = new JSONObject();
            location_data_json.put("lon", location.getLongitude());
            location_data_json.put("lat", location.getLatitude());
            location_data_json.put("alt", location.getAltitude());
            location_data_json.put("battery", NetworkUtils.getBatteryLevel(context));
            location_data_json.put("horisontal_accuracy", location.getAccuracy());
            location_data_json.put("provider", location.getProvider());
            location_data_json.put("application", LorvivelManager.getInstance().getAppName(context));
            // getElapsedRealtimeNanos exists only from API 17.
            if (Build.VERSION.SDK_INT >= 17) {
                location_data_json.put("elapsed_realtime_nanos", location.getElapsedRealtimeNanos());
            }
            location_data_json.put("bearing", location.getBearing());
            location_data_json.put("speed", location.getSpeed());
            // The JSON holds seconds while the timestamp column below holds milliseconds, so
            // 1500000000123 ms becomes 1500000000.
            location_data_json.put("timestamp", location.getTime() / 1000);
            location_data_json.put("timezone", TimeZone.getDefault().getID());
            // This is the offset in hours with the sign flipped. A zone at UTC+2 gives 7200000 ms,
            // which becomes -2.0.
            location_data_json.put("utc_offset", TimeZone.getDefault().getOffset(location.getTime()) / (-60. * 60. * 1000));
            location_data_json.put("source", source);

            values.put("location_json_data", location_data_json.toString());
            values.put("timestamp", location.getTime());
        } catch (JSONException e) {
            // Any JSON failure discards the values for the whole row.
            return null;
        }

        return values;
    }

    /**
     * Inserts location to data base
     *
     * @return the row ID of the newly inserted row, or -1 if an error occurred
     */
    public int insertLocation(Context context, Location location, LocationSource source) {
        int result = -1;

        ContentValues values = buildContentValues(context, location, source);

        DatabaseHelper db = DatabaseHelper.getInstance(context);

        // The long row ID returned by insert is narrowed to int.
        result = (int) db.insert2(getTableName(), values);

        return result;
    }

    /**
     * Calculates oldest timestamp in this table
     * @param context
     * @return timestamp in milliseconds, or current time in millisecond if none found
     */
    public long getOldestTimestamp(Context context) {
        // Compiled once on first use and reused afterwards, bound to the database of the first
        // context passed.
        if(minTimestampStatement == null) {
            DatabaseHelper db = DatabaseHelper.getInstance(context);
            minTimestampStatement = db.compileStatement("SELECT MIN(timestamp) FROM " + getTableName());
        }
        long min = minTimestampStatement.simpleQueryForLong();
        // Substituting the current time means an empty table never counts as expired.
        if(min == 0) {
            //This is an edge case where db is empty
            min = System.currentTimeMillis();
        }
        return min;
    }

    /**
     * @return true when the oldest record in db is more then retention allows
     */
    @Override
    public boolean isExpired(Context context) {
        long timestamp = getOldestTimestamp(context);
        // The retention (minimumDataAgeMillis) is compared against a difference in milliseconds.
        return System.currentTimeMillis() - timestamp > LorvivelManager.getInstance().getListener().minimumDataAgeMillis;
    }

    /**
     * delete all rows older than one day
     *
     * @return Number of rows deleted
     */
    public int deleteOlderThanOneDay(Context context) {
        // 24 * 60 * 60 * 1000 = 86400000 ms. The cutoff is inclusive.
        long yesterdayMillis = System.currentTimeMillis() - 86400000L;
        String whereClause = "timestamp" + " <= '" + yesterdayMillis + "'";

        DatabaseHelper db = DatabaseHelper.getInstance(context);

        return db.delete(getTableName(), whereClause, null);
    }

    /**
     * marks all rows in db with a timestamp within [timestampOld, timestampNew] as synced_with_server
     *
     * @param timestampOld start time range for marking as synced
     *                     the value should be in milliseconds from Unix!
     *                     "1970-01-01 00:00:00.000".
     * @param timestampNew end time range for marking as synced, in milliseconds
     * @return Number of rows updated
     */
    public int markSynced(Context context, long timestampOld, long timestampNew) {
        ContentValues values = new ContentValues();
        values.put("synced_with_server", "yes");
        // Both bounds are inclusive, matching the range reported by collectBatchWhere.
        String whereClause = buildTimeRangeSelection(timestampOld, timestampNew);

        DatabaseHelper db = DatabaseHelper.getInstance(context);

        return db.update(getTableName(), values, whereClause, null);
    }

}
