package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.object.BaseResponseData;

import java.util.List;

/**
 * Receives the answer to an engagements upload and tells the sync which of the posted records
 * the server took: all of them on success, none on error.
 */
public final class EngagementSyncResponseCallback implements RequestCallback {

    private final EngagementSyncCallback callback;
    private final List<EngagementRecord> engagements;
    private final Context context;

    public EngagementSyncResponseCallback(EngagementStore engagementStore, EngagementSyncCallback callback,
                                          List<EngagementRecord> engagements, Context context) {
        this.callback = callback;
        this.engagements = engagements;
        this.context = context;
    }

    @Override
    public void onResultSuccess(BaseResponseData response, Object requestData) {
        callback.onSuccess(engagements);
    }

    @Override
    public void onResultError(String error, Object requestData) {
        Logger.log(context, Logger.Level.ERROR, Logger.Category.NETWORK, Logger.Type.CALLBACK, "EngagementSyncResponseCallback", "onResultError", error);
        callback.onError();
    }
}
