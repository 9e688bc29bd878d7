/*
 * Records one monitored action and its outcome, and can store it as a row of the monitoring table.
 * A caller builds an instance, which gets a fresh random action id, then calls recordAction to set
 * action, type and timestamp. It can add per-type details with addExtInfo and ends with succeed,
 * fail or failWithError, which set the result and call save. fromCursor rebuilds an instance from
 * a row, using the same column names that save writes.
 */
package com.lorvivel.core.monitoring;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.DatabaseHelper;
import com.lorvivel.command.MonitoringTableHandler;
import com.lorvivel.command.UserSession;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class SystemMonitor {
    public MonitorAction action;
    public UUID actionId;
    public ActionType actionType;
    public JSONObject extInfo = new JSONObject();
    /**
     * Comma-separated Info names, built up by appendInfo across every succeed and setFailed call
     * on this instance.
     */
    private StringBuffer infoBuffer;
    public ActionResult result;
    public long triggeredAt;
    public String trigger;

    public enum ActionResult {
        SUCCEEDED,
        FAILED
    }

    public enum ActionType {
        LOCATION,
        BLUETOOTH,
        WIFI,
        CHANNELS,
        GOOGLE_API_CLIENT,
        CH_AR,
        CH_AP,
        CH_SENSORS,
        CH_FENCES,
        CH_IDLES,
        CH_LOCATION,
        CH_BLUETOOTH,
        LOCATION_ONGOING,
        LOCATION_IMMEDIATE,
        LOCATION_OTHER_APPS,
        FENCE,
        AR
    }

    public enum Info {
        NONE,
        EXIST_DATA,
        NO_DATA,
        CHUNK,
        COMPLETE,
        NO_LOCATION_PERMISSION,
        NO_INTERNET,
        NETWORK_ERROR,
        BT_DISABLED,
        NO_BT,
        WIFI_DISABLED,
        AIRPLANE_MODE_ON,
        DC_INTERVAL,
        DS_INTERVAL,
        NOT_LOGGED_IN,
        IN_PROCESS,
        UNREGISTER,
        CONNECT,
        ONGOING_LOCATION,
        NO_AR_PERMISSION
    }

    public SystemMonitor() {
        this.actionId = UUID.randomUUID();
        this.infoBuffer = new StringBuffer();
    }

    public SystemMonitor(String trigger) {
        this();
        this.trigger = trigger;
    }

    public final void recordAction(MonitorAction monitorAction, ActionType type) {
        this.action = monitorAction;
        this.actionType = type;
        this.triggeredAt = System.currentTimeMillis();
    }

    /**
     * Stores an object holding the Info name under the type's name in extInfo. A second call for
     * the same type replaces the earlier entry, and a JSON error is only logged.
     */
    public final void addExtInfo(Context context, ActionType type, Info info) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.putOpt("info", info.name());
            this.extInfo.put(type.name(), jSONObject);
        } catch (JSONException e) {
            Logger.logThrowable(context, Logger.Level.ERROR, Logger.Category.SYSTEM, "SystemMonitor", "addExtInfo", e);
        }
    }

    public final void succeed(Context context, Info info) {
        this.result = ActionResult.SUCCEEDED;
        // The Info goes only into the buffer. Only setFailed copies the buffer text into extInfo.
        appendInfo(info);
        save(context);
    }

    public final void fail(Context context, Info... infoArr) {
        // Passes no message and a fixed error code of 1000.
        failWithError(context, null, 1000, infoArr);
    }

    public final void failWithError(Context context, String errorMessage, int errorCode, Info... infoArr) {
        setFailed(errorMessage, errorCode, infoArr);
        // With a null context the failure is marked on the object but not stored, just as calling
        // setFailed alone does.
        if (context != null) {
            save(context);
        }
    }

    public final void setFailed(String errorMessage, int errorCode, Info... infoArr) {
        this.result = ActionResult.FAILED;
        // A null or empty message leaves any earlier error key as it was. error_code is written
        // every time and replaces a previous value.
        if (!TextUtils.isEmpty(errorMessage)) {
            try {
                this.extInfo.putOpt("error", errorMessage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            this.extInfo.putOpt("error_code", Integer.valueOf(errorCode));
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        // With an empty buffer, NO_INTERNET and NETWORK_ERROR give info "NO_INTERNET,
        // NETWORK_ERROR". The key always gets the whole buffer, including names from earlier
        // calls.
        if (infoArr != null && infoArr.length != 0) {
            try {
                appendInfo(infoArr);
                this.extInfo.putOpt("info", this.infoBuffer.toString());
            } catch (JSONException e3) {
                e3.printStackTrace();
            }
        }
    }

    private void appendInfo(Info... infoArr) {
        if (infoArr != null && infoArr.length != 0) {
            // The separator is left out only before the first name, when the buffer starts empty.
            // For example, buffer "CHUNK" plus COMPLETE becomes "CHUNK, COMPLETE".
            boolean isFirst = this.infoBuffer.length() == 0;
            for (Info info : infoArr) {
                if (!isFirst) {
                    this.infoBuffer.append(", ");
                } else {
                    isFirst = false;
                }
                this.infoBuffer.append(info.name());
            }
        }
    }

    /**
     * Reads back the columns that save writes. valueOf throws on a stored name that is not in its
     * enum, and UUID.fromString throws on a malformed id. The buffer starts empty, so later Info
     * names are not joined to the stored info text.
     */
    public static SystemMonitor fromCursor(Cursor cursor) {
        SystemMonitor systemMonitor = new SystemMonitor();
        systemMonitor.actionId = UUID.fromString(cursor.getString(cursor.getColumnIndex("action_id")));
        systemMonitor.action = MonitorAction.valueOf(cursor.getString(cursor.getColumnIndex("action")));
        systemMonitor.actionType = ActionType.valueOf(cursor.getString(cursor.getColumnIndex("type")));
        systemMonitor.triggeredAt = cursor.getLong(cursor.getColumnIndex("triggered_at"));
        systemMonitor.trigger = cursor.getString(cursor.getColumnIndex("trigger"));
        String string = cursor.getString(cursor.getColumnIndex("ext_info"));
        try {
            systemMonitor.extInfo = new JSONObject(string);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        systemMonitor.result = ActionResult.valueOf(cursor.getString(cursor.getColumnIndex("result")));
        return systemMonitor;
    }

    // Stores this record in the monitoring table, only when the session flag allows it.
    private boolean save(Context context) {
        ContentValues contentValues;
        boolean shouldSendBackgroundLogForce = UserSession.getInstance(context).getShouldSendBackgroundLogForce();
        if (shouldSendBackgroundLogForce) {
            DatabaseHelper instance = DatabaseHelper.getInstance(context);
            contentValues = new ContentValues();
            contentValues.put("action_id", this.actionId.toString());
            // action, actionType and result are dereferenced here, so recordAction and one of
            // succeed or fail must have run first.
            contentValues.put("action", this.action.name());
            contentValues.put("type", this.actionType.name());
            contentValues.put("triggered_at", Long.valueOf(this.triggeredAt));
            contentValues.put("trigger", this.trigger);
            contentValues.put("ext_info", this.extInfo.toString());
            contentValues.put("result", this.result.name());
            // The record counts as stored only when insert returns more than -1; with the flag
            // off nothing is written and false is returned.
            shouldSendBackgroundLogForce = instance.insert("monitoring", contentValues) > -1;
        }
        return shouldSendBackgroundLogForce;
    }
}
