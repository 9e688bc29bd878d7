package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.object.BaseResponseData;

import java.util.List;

/**
 * Forwards a request's outcome to syncCallback, which may be null.
 */
public final class EngagementStore$1 implements RequestCallback {
    final EngagementSyncCallback syncCallback;
    final List records;
    final Context context;
    final EngagementStore store;

    public EngagementStore$1(EngagementStore store, EngagementSyncCallback syncCallback, List records, Context context) {
        this.store = store;
        this.syncCallback = syncCallback;
        this.records = records;
        this.context = context;
    }

    @Override
    public void onResultSuccess(BaseResponseData result, Object uiData) {
        if(this.syncCallback != null) {
            this.syncCallback.onSuccess(this.records);
        }

    }

    @Override
    public void onResultError(String error, Object uiData) {
        // The error is logged before the callback runs, and logged even when there is no callback.
        Logger.log(this.context, Logger.Level.ERROR, Logger.Category.NETWORK, Logger.Type.SYNC, "LorvivelEngagementsCore", "syncEngagements:execute:onResultError", error);
        if(this.syncCallback != null) {
            this.syncCallback.onError();
        }

    }
}
