/*
 * Reduces a permission revoke result to a boolean, logging the outcome under the context held by
 * RevokePermissionsRequestExecutor. A success calls onResult(true) and any error calls
 * onResult(false), with the error text going only to the log. The callback is used without a null
 * check, so it must be supplied.
 */
package com.lorvivel.command;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.object.BaseResponseData;

public final class PermissionsRevokerCallback implements RequestCallback {
  final BooleanResultCallback callback;
  
  final RevokePermissionsRequestExecutor executor;
  
  public PermissionsRevokerCallback(RevokePermissionsRequestExecutor executor, BooleanResultCallback callback) {
    this.executor = executor;
    this.callback = callback;
  }
  
  @Override
  public final void onResultError(String error, Object requestData) {
    getClass().getSimpleName();
    Logger.log(this.executor.context, Logger.Level.ERROR, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "RevokePermissionsRequestExecutor", "revokePermissions()", "FAILED: " + error);
    this.callback.onResult(false);
  }
  
  @Override
  public final void onResultSuccess(BaseResponseData response, Object requestData) {
    getClass().getSimpleName();
    Logger.log(this.executor.context, Logger.Level.INFO, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "RevokePermissionsRequestExecutor", "revokePermissions()", "SUCCESS");
    this.callback.onResult(true);
  }
}
