package com.lorvivel.command;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.object.BaseResponseData;

/**
 * Reduces the revoke outcome to a boolean: true on success, false on any error. The callback must
 * be non-null.
 */
public final class PermissionsRevokerCallback implements RequestCallback {
  final BooleanResultCallback callback;
  
  final RevokePermissionsRequestExecutor executor;
  
  public PermissionsRevokerCallback(RevokePermissionsRequestExecutor paramRevokePermissionsRequestExecutor, BooleanResultCallback paramBooleanResultCallback) {
    this.executor = paramRevokePermissionsRequestExecutor;
    this.callback = paramBooleanResultCallback;
  }
  
  @Override
  public final void onResultError(String paramString, Object paramObject) {
    getClass().getSimpleName();
    Logger.log(this.executor.context, Logger.Level.ERROR, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "RevokePermissionsRequestExecutor", "revokePermissions()", "FAILED: " + paramString);
    this.callback.onResult(false);
  }
  
  @Override
  public final void onResultSuccess(BaseResponseData paramBaseResponseData, Object paramObject) {
    getClass().getSimpleName();
    Logger.log(this.executor.context, Logger.Level.INFO, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "RevokePermissionsRequestExecutor", "revokePermissions()", "SUCCESS");
    this.callback.onResult(true);
  }
}
