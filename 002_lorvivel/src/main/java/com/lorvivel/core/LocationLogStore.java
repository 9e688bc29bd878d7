package com.lorvivel.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.os.Build;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.GeoLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationLogStore extends BaseSyncHandler implements SyncCheck {

    private static LocationLogStore instance = null;

    public static LocationLogStore getInstance() {
        if (instance == null) {
            instance = new LocationLogStore();
        }
        return instance;
    }

    @Override
    public String getTableName() {
        return "location_loging";
    }

    @Override
    public String getTimestampColumn() {
        return "location_json_data";
    }

    @Override
    protected String buildSelection(String additionalSelect) {
        return "synced_with_server = 'no'";
    }

    @Override
    public JSONObject toJsonRecord(Cursor cursor, Consts.SyncSource source) {
        JSONObject data = null;

        try {
            if (cursor != null && cursor.getCount() > 0) {
                data = new JSONObject(cursor.getString(
                        cursor.getColumnIndex("location_json_data")));
                if (source != null) {
                    data.put("syncSource", source);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Returns null if building the JSON fails.
     */
    private ContentValues toContentValues(Context context, Location location) {

        ContentValues values = new ContentValues();

        try {
            
            JSONObject locationMessageJson = new JSONObject();
            
            locationMessageJson.put("lon", location.getLongitude());
            locationMessageJson.put("lat", location.getLatitude());
            locationMessageJson.put("alt", location.getAltitude());
            locationMessageJson.put("battery", NetworkUtils.getBatteryLevel(context));
            locationMessageJson.put("horisontal_accuracy", location.getAccuracy());
            locationMessageJson.put("provider", location.getProvider());
            locationMessageJson.put("application", ServiceScheduler.getInstance().getWeaveChannel());

            // getElapsedRealtimeNanos exists only from API 17, so older devices leave this field
            // out.
            if (Build.VERSION.SDK_INT >= 17) {
                locationMessageJson.put("elapsed_realtime_nanos", location.getElapsedRealtimeNanos());
            }

            locationMessageJson.put("bearing", location.getBearing());
            locationMessageJson.put("speed", location.getSpeed());
            // Stored in whole seconds while the column below keeps milliseconds. Reading back
            // multiplies by 1000, so 1500 ms returns as 1000 ms.
            locationMessageJson.put("timestamp", location.getTime() / 1000);
            // Both this zone id and the offset below use the device's default zone at the moment
            // of the fix, so daylight saving then applies. Example: at UTC+2, getOffset gives
            // 7200000 ms, and 7200000 / -3.6E06 = -2.0.
            locationMessageJson.put("timezone", TimeZone.getDefault().getID());
            // Offset in hours, with the sign inverted
            locationMessageJson.put("utc_offset", TimeZone.getDefault().getOffset(
                    location.getTime()) / -3.6E06);

            values.put("location_json_data", locationMessageJson.toString());
            // Range queries, ordering and deletion all filter on this millisecond column, not on
            // the JSON.
            values.put("timestamp", location.getTime());

        } catch (JSONException e) {
            return null;
        }

        return values;
    }

    public int insertLocation(Context context, Location location) {

        ContentValues values = toContentValues(context, location);

        // Insert the new row, returning the primary key value of the new row
        SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
        // Returns the new row id cast to int; SQLiteDatabase.insert reports failure as -1.
        return (int) db.insert(getTableName(), null, values);
    }

    private ArrayList<GeoLocation> queryLocations(Context context, String whereQuery) {

        SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = db.query(getTableName(), // table
                null,
                whereQuery, null, null, null, "timestamp DESC");

        // Rows come newest first. A row that throws is skipped, so the list can be shorter than
        // the match.
        cursor.moveToFirst();
        ArrayList<GeoLocation> ans = new ArrayList<GeoLocation>();
        while (!cursor.isAfterLast()) {
            try {
                ans.add(cursorToLocation(cursor));
            } catch (Exception e) {
                e.printStackTrace();
            }
            cursor.moveToNext();
        }
        cursor.close();

        return ans;
    }

    private GeoLocation cursorToLocation(Cursor cursor) {

        GeoLocation geoLocation = new GeoLocation();
        JSONObject record = toJsonRecord(cursor, null);
        if (record != null) {
            geoLocation.setAccuracy(record.optDouble("horisontal_accuracy"));
            geoLocation.latitude2 = record.optDouble("lat");
            geoLocation.longitude2 = record.optDouble("lon");
            geoLocation.setTimestamp(record.optLong("timestamp") * 1000);
        } else {
            geoLocation = new GeoLocation();
            geoLocation.setAccuracy(0.0);
            geoLocation.longitude2 = 0.0;
            geoLocation.latitude2 = 0.0;
            geoLocation.setTimestamp(0L);
        }

        return geoLocation;
    }

    public List<GeoLocation> getLocationsInRange(Context context, FileLogger logger, final long startTime, final long endTime) {
        logger.logMessage("Info", "searching for locations in the local db for timestamp [ startTime : " + startTime
                + " endTime : " + endTime + " ]");

        // Both bounds are inclusive and in milliseconds.
        String whereQuery = "timestamp >= '" + startTime + "' AND "
                + "timestamp <= '" + endTime + "'";

        return queryLocations(context, whereQuery);
    }

    private SQLiteStatement timestampStatement;

    public long getOldestTimestamp(Context context) {

        if (timestampStatement == null) {
            SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
            timestampStatement = db.compileStatement("SELECT MIN(timestamp) FROM "
                    + getTableName());
        }
        long ans = timestampStatement.simpleQueryForLong();
        // A result of 0, as from an empty table, is replaced by now, so the data age is 0 and
        // isEligible returns false.
        if (ans == 0) {
            ans = System.currentTimeMillis();
        }
        return ans;
    }

    @Override
    public boolean isEligible(Context context) {
        long oldestTimestamp = getOldestTimestamp(context);
        return System.currentTimeMillis() - oldestTimestamp > ServiceScheduler.getInstance().getConfig().minimumDataAgeMillis;
    }

    /**
     * Removes locations that are 24 hours old or older.
     * @return number of rows deleted
     */
    public int deleteOldLocations(Context context) {

        // 86400000 ms is 24 hours. Rows exactly at the border are deleted too.
        long oldLocationBorder = System.currentTimeMillis() - 86400000L;
        String where = "timestamp <= '" + oldLocationBorder + "'";

        SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
        return db.delete(getTableName(), where, null);
    }

    public int markSynced(Context context, long startTime, long endTime) {
        ContentValues values = new ContentValues();
        values.put("synced_with_server", "yes");

        SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
        // Returns the number of rows flagged as synced.
        int count = db.update(getTableName(), values, buildTimeRangeWhere(startTime, endTime), null);

        return count;
    }

    public long getLatestTimestamp(Context context) {
        return queryLatestTimestamp(context, null);
    }

    public long getLatestTimestampAfter(Context context, long timestamp, long currentSyncEstimatedTimestamp) {
        String where = "timestamp >= '" + timestamp + "'";
        // The lower bound is inclusive. A positive estimate excludes the row with exactly that
        // timestamp; 0 or less disables that exclusion.
        if (currentSyncEstimatedTimestamp > 0) {
            where += " AND timestamp != '" + currentSyncEstimatedTimestamp + "'";
        }
        return queryLatestTimestamp(context, where);
    }

    private long queryLatestTimestamp(Context context, String where) {
        SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = db.query(getTableName() // table
                , null
                , where, null, null, null, "timestamp DESC", "1");

        // Returns 0 when no row matches or reading fails. Otherwise returns the newest timestamp,
        // in milliseconds but truncated to whole seconds.
        try {
            if (cursor.getCount() == 0)
                return 0;

            cursor.moveToFirst();
            GeoLocation geoLocation = cursorToLocation(cursor);

            cursor.close();

            FileLogger.getInstance(context).logMessage("Info", "returning latest location : lon = " + geoLocation.getLongitude()
                    + " lat = " + geoLocation.getLatitude() + " " + geoLocation.getTimestamp() + " "
                    + DateFormats.formatMillis(geoLocation.getTimestamp(), "yyyy-MM-dd'T'HH:mm:ssZ"));

            return geoLocation.getTimestamp();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return 0;
    }
}
