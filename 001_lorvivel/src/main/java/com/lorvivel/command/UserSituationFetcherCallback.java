/*
 * Adapts a generic request result to the situation callbacks, logging each outcome under the
 * context held by GetSituationRequestExecutor. A success is cast to SituationData and forwarded.
 * Any failure becomes error code 2 with an empty Bundle, and the error text goes only to the log.
 * With null callbacks, results are logged and nothing else happens.
 */
package com.lorvivel.command;

import android.os.Bundle;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.resources.situation.SituationCallbacks;
import com.lorvivel.resources.situation.SituationData;
import com.lorvivel.sdk.object.BaseResponseData;

public final class UserSituationFetcherCallback implements RequestCallback {
  final SituationCallbacks callbacks;
  
  final GetSituationRequestExecutor executor;
  
  public UserSituationFetcherCallback(GetSituationRequestExecutor executor, SituationCallbacks callbacks) {
    this.executor = executor;
    this.callbacks = callbacks;
  }
  
  @Override
  public final void onResultSuccess(BaseResponseData response, Object requestData) {
    Logger.log(this.executor.context, Logger.Level.INFO, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "GetSituationRequestExecutor", "getSituation()", "SUCCESS");
    if (this.callbacks != null)
      this.callbacks.onSuccess((SituationData)response); 
  }
  
  @Override
  public final void onResultError(String error, Object requestData) {
    Logger.log(this.executor.context, Logger.Level.ERROR, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "GetSituationRequestExecutor", "getSituation()", "FAILED: " + error);
    if (this.callbacks != null)
      this.callbacks.onFailure(new Bundle(), 2); 
  }
}
