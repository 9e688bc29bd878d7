package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.resources.device.DevicesRequestCallback;
import com.lorvivel.resources.device.DevicesResponseData;
import com.lorvivel.sdk.object.BaseResponseData;

/**
 * Forwards request results to a DevicesRequestCallback and logs each outcome.
 */
public final class DevicesFetcherCallback implements RequestCallback {
    final Context context;
    final DevicesRequestCallback callback;
    final DevicesRequestExecutor executor;
    
    public DevicesFetcherCallback(final DevicesRequestExecutor executor, final Context context, final DevicesRequestCallback callback) {
        this.executor = executor;
        this.context = context;
        this.callback = callback;
    }
    
    @Override
    public final void onResultSuccess(final BaseResponseData baseResponseData, final Object o) {
        Logger.log(this.context, Logger.Level.INFO, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "DevicesRequestExecutor", "executeDevicesRequest()", "SUCCESS");
        // Expects a DevicesResponseData. Any other type throws ClassCastException.
        this.callback.onSuccess((DevicesResponseData)baseResponseData);
    }
    
    @Override
    public final void onResultError(final String s, final Object o) {
        Logger.log(this.context, Logger.Level.ERROR, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "DevicesRequestExecutor", "executeDevicesRequest()", "FAILED: " + s);
        // The error text is only logged. The callback always receives code 2.
        this.callback.onFailure(2);
    }
}
