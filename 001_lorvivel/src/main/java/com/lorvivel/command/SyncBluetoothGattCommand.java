package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.consts.Consts.SyncSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Throttled upload of Bluetooth GATT data to the logging endpoint.
 */
public final class SyncBluetoothGattCommand extends SendThrottledCommand {
    /**
     * Read from EXTRA_FORCE_SYNC or from the JSON "forceSync" key, defaulting to false. fillJson
     * writes it back under "forceSync".
     */
    private boolean forceSync2;

    public SyncBluetoothGattCommand(final Context context,
            final JSONObject commandJson) {
        super(context, commandJson);
        forceSync2 = commandJson.optBoolean("forceSync", false);
        // A command restored from JSON always uses RetryAfterNetworkConnection as its sync source.
        syncSource = SyncSource.RetryAfterNetworkConnection;
    }

    public SyncBluetoothGattCommand(final Context context,
            final Intent intent) {
        super(context, intent);
        forceSync2 = intent.getBooleanExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", false);
        syncSource = NetworkUtils.getSyncSource(intent);
    }

    @Override
    public final boolean runsOnline() {
        return true;
    }

    @Override
    public final boolean runsOffline() {
        return false;
    }

    @Override
    public final void executeOnline2() {

        // Throttling is measured from the timestamp stored in UserSession. That timestamp is
        // written only after a successful send, so failures do not delay the next attempt.
        boolean shouldRun = isSendAllowedSince(
                UserSession.getInstance(context).getSyncBluetoothGatt()
        );

        final String infoMessage = String.format("ShouldRun: %s SyncSource: %s", shouldRun, syncSource.name());
        Logger.log(context, Logger.Level.INFO, Logger.Category.COMMAND, Logger.Type.SYNC,
                "SyncBluetoothGATTCommand",
                "executeOnline()",
                infoMessage);

        if (!shouldRun) {
            return;
        }

        final String sendUrl = LorvivelEndpoints.getApiUrl(getContext()) + "api/logging/bluetooth/gatt";
        try {
            final JSONArray gattArray = new JSONArray();
            if (gattArray.isNull(0)) {
                return;
            }
            final JSONObject jsonBle = gattArray.getJSONObject(0);
            VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(sendUrl, Request.Method.POST);
            builder.withBody(jsonBle)
                    .withVersion(retryCount)
                    .withSyncSource(syncSource);
            NetworkRequestWrapper.enqueue(context.getApplicationContext(), builder.build());
            if (NetworkRequestWrapper.executeBlocking(context.getApplicationContext(), builder.build()) != null) {
                Logger.log(context, Logger.Level.INFO, Logger.Category.COMMAND, Logger.Type.CALLBACK,
                        "SyncBluetoothGATTCommand",
                        "executeOnline()",
                        "Success");
                UserSession.getInstance(context).setSyncBluetoothGatt(System.currentTimeMillis());
                try {
                    jsonBle.getString("address");
                } catch (JSONException jse) {
                    jse.printStackTrace();
                }
            } else {
                handleRequestFailure(sendUrl, Request.Method.POST);
                Logger.log(context, Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK,
                        "SyncBluetoothGATTCommand",
                        "executeOnline()",
                        "Failed");
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, so it never propagates out of executeOnline2.
            logger.log(Logger.Level.ERROR, Logger.Category.COMMAND, "SyncBluetoothGATTCommand", "executeOnline()", e);
            e.printStackTrace();
        }
    }

    @Override
    public final boolean requiresAuthentication() {
        return true;
    }

    @Override
    public final void executeOffline() {
    }

    @Override
    protected final void fillJson(final JSONObject jsonObject) throws JSONException {
        jsonObject.put("forceSync", forceSync2);
    }

}
