/*
 * Adapts a generic request result to the user details callbacks, logging each outcome under the
 * context held by GetUserDetailsRequestExecutor. A success is cast to UserDetails and forwarded.
 * Any failure becomes error code 2 with an empty Bundle, and the error text goes only to the log.
 * The callbacks are used without a null check, so they must be supplied.
 */
package com.lorvivel.command;

import android.os.Bundle;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.resources.user.UserDetails;
import com.lorvivel.resources.user.UserDetailsCallbacks;
import com.lorvivel.sdk.object.BaseResponseData;

public final class UserDetailsFetcherCallback implements RequestCallback {
  final UserDetailsCallbacks callbacks;
  
  final GetUserDetailsRequestExecutor executor;
  
  public UserDetailsFetcherCallback(GetUserDetailsRequestExecutor executor, UserDetailsCallbacks callbacks) {
    this.executor = executor;
    this.callbacks = callbacks;
  }
  
  @Override
  public final void onResultSuccess(BaseResponseData response, Object requestData) {
    Logger.log(this.executor.context, Logger.Level.INFO, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "GetUserDetailsRequestExecutor", "getUserDetails()", "SUCCESS");
    this.callbacks.onSuccess((UserDetails)response);
  }
  
  @Override
  public final void onResultError(String error, Object requestData) {
    Logger.log(this.executor.context, Logger.Level.ERROR, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "GetUserDetailsRequestExecutor", "getUserDetails()", "FAILED: " + error);
    this.callbacks.onFailure(new Bundle(), 2);
  }
}
