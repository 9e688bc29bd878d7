/*
 * Adapts a generic request result to the user phone callbacks, logging each outcome under the
 * context held by GetUserPhoneRequestExecutor. A success is cast to UserPhone and forwarded. Any
 * failure becomes error code 2 with an empty Bundle, and the error text goes only to the log. The
 * callbacks are used without a null check, so they must be supplied.
 */
package com.lorvivel.command;

import android.os.Bundle;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.resources.user.UserPhone;
import com.lorvivel.resources.user.UserPhoneCallbacks;
import com.lorvivel.sdk.object.BaseResponseData;

public final class UserPhoneFetcherCallback implements RequestCallback {
  final UserPhoneCallbacks callbacks;
  
  final GetUserPhoneRequestExecutor executor;
  
  public UserPhoneFetcherCallback(GetUserPhoneRequestExecutor executor, UserPhoneCallbacks callbacks) {
    this.executor = executor;
    this.callbacks = callbacks;
  }
  
  @Override
  public final void onResultSuccess(BaseResponseData response, Object requestData) {
    Logger.log(this.executor.context, Logger.Level.INFO, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "GetUserPhoneRequestExecutor", "getUserPhone()", "SUCCESS");
    this.callbacks.onSuccess((UserPhone)response);
  }
  
  @Override
  public final void onResultError(String error, Object requestData) {
    Logger.log(this.executor.context, Logger.Level.ERROR, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "GetUserPhoneRequestExecutor", "getUserPhone()", "FAILED: " + error);
    this.callbacks.onFailure(new Bundle(), 2);
  }
}
