package com.lorvivel.command;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Request;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.resources.device.Capability;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class SyncCapabilitiesCommand extends ServiceCommand {
    /**
     * May be null or empty. In that case the command runs only in a Weave app.
     */
    private String appUid;

    public SyncCapabilitiesCommand(final Context context, final JSONObject jsonObject) {
        super(context, jsonObject);
        appUid = jsonObject.optString("appUid");
    }

    public SyncCapabilitiesCommand(final Context context, final Intent intent) {
        super(context, intent);
        appUid = intent.getStringExtra("com.lorvivel.android.EXTRA_APP_UID");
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
        if (TextUtils.isEmpty(appUid)) {
            if (!NetworkUtils.isCompanionApp(context)) {
                return;
            }
        }

        final CapabilitiesRequest request = new CapabilitiesRequest(
                new RequestParams(
                        context,
                        appUid,
                        LorvivelEndpoints.getAuthUrl(getContext()),
                        Request.Method.GET,
                        null));
        final JSONObject response = request.execute();

        if ((response != null) & (isSuccessResponse(response))) {
            Logger.log(context, Logger.Level.INFO, Logger.Category.COMMAND, Logger.Type.CALLBACK,
                    "SyncCapabilitiesCommand",
                    "executeOnline()",
                    "SUCCESS");
            final CapabilitiesResponse result = CapabilitiesResponse.parse(response);

            // DB update: replace all stored capabilities with the received ones
            CapabilitiesTableHandler.getInstance();
            // A raw list; each element is cast to Capability below.
            final ArrayList capabilities = result.capabilities;
            // Rows are deleted before the new ones are inserted. A response with no capabilities
            // therefore leaves the table empty.
            DatabaseHelper.getInstance(context).delete("capabilities", null, null);
            final List<ContentValues> rows = new ArrayList<>(capabilities.size());
            for (int i = 0; i < capabilities.size(); i++) {
                final Capability capability = (Capability) capabilities.get(i);
                final ContentValues values = new ContentValues();
                values.put("lorvivel_id", capability.getLorvivelId());
                values.put("name", capability.getName());
                values.put("column_display_name", capability.getDisplayName());
                values.put("column_description", capability.getDescription());
                // These keys must match the column names of the "capabilities" table exactly as
                // spelled.
                values.put("image_ur", capability.getImageUrl());
                rows.add(values);
            }
            DatabaseHelper.getInstance(context).batchInsert(new TableRows("capabilities", rows));
        } else {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK,
                    "SyncCapabilitiesCommand",
                    "executeOnline()",
                    "FAILED");
            // Failure is reported with a relative path rather than the full requested URL.
            handleRequestFailure("v1/capabilities?pageSize=100", Request.Method.GET);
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
        // put with a null appUid removes the key, so a restored command reads "" from optString.
        jsonObject.put("appUid", appUid);
    }
}
