/*
 * Adapts a generic request result to the sleep profile callbacks, logging each outcome under the
 * context held by GetSleepProfileRequestExecutor. A success is cast to SleepProfileData and
 * forwarded. Any failure becomes error code 2 with an empty Bundle, and the error text goes only
 * to the log. With null callbacks, results are logged and nothing else happens.
 */
package com.lorvivel.command;

import android.os.Bundle;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.resources.insights.SleepProfileCallbacks;
import com.lorvivel.resources.insights.SleepProfileData;
import com.lorvivel.sdk.object.BaseResponseData;

public final class SleepProfileFetcherCallback implements RequestCallback {
  final SleepProfileCallbacks callbacks;
  
  final GetSleepProfileRequestExecutor executor;
  
  public SleepProfileFetcherCallback(GetSleepProfileRequestExecutor executor, SleepProfileCallbacks callbacks) {
    this.executor = executor;
    this.callbacks = callbacks;
  }
  
  @Override
  public final void onResultSuccess(BaseResponseData response, Object requestData) {
    Logger.log(this.executor.context, Logger.Level.INFO, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "GetSleepProfileRequestExecutor", "getSleepProfile()", "SUCCESS");
    if (this.callbacks != null)
      this.callbacks.onSuccess((SleepProfileData)response); 
  }
  
  @Override
  public final void onResultError(String error, Object requestData) {
    Logger.log(this.executor.context, Logger.Level.ERROR, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "GetSleepProfileRequestExecutor", "getSleepProfile()", "FAILED: " + error);
    if (this.callbacks != null)
      this.callbacks.onFailure(new Bundle(), 2); 
  }
}
