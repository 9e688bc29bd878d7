/*
 * Adapts a generic request result to the daily summary callbacks, logging each outcome under the
 * context held by DailySummaryRequestExecutor. A success is cast to DailySummaryData and
 * forwarded. Any failure becomes error code 2 with an empty Bundle, and the error text goes only
 * to the log. With null callbacks, results are logged but not delivered.
 */
package com.lorvivel.command;

import android.os.Bundle;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.resources.insights.DailySummaryCallbacks;
import com.lorvivel.resources.insights.DailySummaryData;
import com.lorvivel.sdk.object.BaseResponseData;

public final class DailySummaryFetcherCallback implements RequestCallback {
  final DailySummaryCallbacks callbacks;
  
  final DailySummaryRequestExecutor executor;
  
  public DailySummaryFetcherCallback(DailySummaryRequestExecutor executor, DailySummaryCallbacks callbacks) {
    this.executor = executor;
    this.callbacks = callbacks;
  }
  
  @Override
  public final void onResultSuccess(BaseResponseData response, Object requestData) {
    Logger.log(this.executor.context, Logger.Level.INFO, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "GetDailySummaryRequestExecutor", "getDailySummary()", "SUCCESS");
    if (this.callbacks != null)
      this.callbacks.onSuccess((DailySummaryData)response); 
  }
  
  @Override
  public final void onResultError(String error, Object requestData) {
    Logger.log(this.executor.context, Logger.Level.ERROR, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "GetDailySummaryRequestExecutor", "getDailySummary()", "FAILED: " + error);
    if (this.callbacks != null)
      this.callbacks.onFailure(new Bundle(), 2); 
  }
}
