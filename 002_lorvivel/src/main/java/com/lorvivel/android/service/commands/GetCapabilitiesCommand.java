package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.command.CapabilitiesResponse;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.core.CapabilitiesRequest;
import com.lorvivel.command.CapabilitiesTableHandler;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.MapUrls;
import com.lorvivel.core.NetworkUtils;
import com.lorvivel.core.PendingCommandTable;
import com.lorvivel.core.RequestParams;
import com.lorvivel.core.ResultCallback2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches capabilities through CapabilitiesRequest and saves them into CapabilityStore.
 */
public class GetCapabilitiesCommand extends Command {

    private String appUid;

    public GetCapabilitiesCommand(Service service, Intent intent) {
        super(service, intent);
        this.appUid = intent.getStringExtra("com.lorvivel.android.EXTRA_APP_UID");
    }

    public GetCapabilitiesCommand(Service svc, JSONObject jsonObject) {
        super(svc, jsonObject);
        // optString gives "" when "appUid" was not saved, which the empty check in execute2 treats
        // like a missing id.
        this.appUid = jsonObject.optString("appUid");
    }

    @Override
    public void execute2() {
        // When offline the command returns without queueing, so the fetch is lost until requested
        // again.
        if (!NetworkUtils.isNetworkConnected(service)) {
            return;
        }

        // check if we have a mappID in case that the intent arrived from a 3rd party app, continue only if exist
        if (TextUtils.isEmpty(appUid) && !NetworkUtils.isWeaveApp(service)) {
            Log.w(getClass().getSimpleName(), "received the intent from 3rd party application, " +
                    "but haven't received mappId. no need to handle this.");
            return;
        }
        CapabilitiesRequest capsReq = new CapabilitiesRequest(new RequestParams(service, appUid, MapUrls.BASE_URL, 0, new ResultCallback2() {

            @Override
            public void onResultSuccess(BaseResponseData baseResponseData, Object data) {
                // The logged path is a fixed label, not taken from the request.
                FileLogger.getInstance(service).logRequest("v1/capabilities?pageSize=100", 0, true);
                CapabilitiesTableHandler.getInstance().saveCapabilities(service, ((CapabilitiesResponse) baseResponseData).capabilities);
            }

            @Override
            public void onResultError(String s, Object data) {
                FileLogger.getInstance(service).logRequest("v1/capabilities?pageSize=100", 0, false);
                // Queued for retry only on error; success needs no follow-up.
                PendingCommandTable.getInstance().enqueue(GetCapabilitiesCommand.this);
            }
        }));
        capsReq.enqueue();
    }

    /**
     * Starts LorvivelService with command code 13, passing mappId as EXTRA_APP_UID, the extra the
     * Intent constructor reads back.
     */
    public static void requestCapabilities(final Context context, String mappId) {
        final Intent intent = new Intent(context, LorvivelService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 13);
        intent.putExtra("com.lorvivel.android.EXTRA_APP_UID", mappId);
        context.startService(intent);
    }

    @Override
    public void cancel() {
    }

    @Override
    public boolean isQueueable() {
        return true;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    protected void fillJson(JSONObject target) throws JSONException {
        target.put("appUid", appUid);
    }

}
