/*
 * Fetches an application's public permission list over Volley and passes it to a caller's
 * callbacks. getPermissions stores the callbacks, builds the request and enqueues it.
 * PermissionsFetcherCallback parses the JSON reply and calls back into notifySuccess or
 * notifyError, while the inline error listener maps every Volley failure to notifyError(2). Both
 * notify methods read the shared callbacks field, so a second getPermissions call made before the
 * first reply arrives replaces the callbacks that the first reply reaches.
 */
package com.lorvivel.command;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.callbacks.GetPermissionsRequestCallbacks;
import com.lorvivel.sdk.object.Permission;

import java.util.ArrayList;
import java.util.Iterator;

public final class GetPermissionsRequestExecutor {
  /**
   * Must be set by getPermissions before either notify method runs, because neither method checks
   * it for null.
   */
  private GetPermissionsRequestCallbacks callbacks;
  
  private Context context;
  
  public GetPermissionsRequestExecutor(Context context) {
    this.context = context;
  }
  
  public final void getPermissions(String paramString, GetPermissionsRequestCallbacks callbacks) {
    this.callbacks = callbacks;
    // The path is the auth base URL followed directly by api/applications/, the given id and
    // /public; no separator is added before api/.
    paramString = LorvivelEndpoints.getAuthUrl(this.context) + "api/applications/" + paramString + "/public";
    PermissionsFetcherCallback permissionsFetcherCallback = new PermissionsFetcherCallback(this);
    Response.ErrorListener object = new Response.ErrorListener() {
        @Override
        public final void onErrorResponse(VolleyError error) {
          GetPermissionsRequestExecutor.this.notifyError(2);
        }
      };
    VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(paramString, 0);
    builder.withSuccessListener(permissionsFetcherCallback).withErrorListener(object);
    NetworkRequestWrapper.enqueue(this.context.getApplicationContext(), builder.build());
  }
  
  protected final void notifyError(int errorCode) {
    Logger.log(this.context, Logger.Level.ERROR, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "GetPermissionsRequestExecutor", "notifyError()", "Server Error: " + errorCode);
    try {
      this.callbacks.onFailure(new Bundle(), errorCode);
      return;
    } catch (RemoteException remoteException) {
      remoteException.printStackTrace();
      Logger.logThrowable(this.context, Logger.Level.ERROR, Logger.Category.EXECUTOR, "GetPermissionsRequestExecutor", "notifyError()", remoteException);
      return;
    } 
  }
  
  protected final void notifySuccess(ArrayList<Permission> permissions) {
    // For display names Sleep and Wake the log line is SUCCESS: Sleep,Wake, with each name
    // followed by a comma.
    StringBuilder stringBuilder = new StringBuilder("SUCCESS: ");
    Iterator<Permission> iterator = permissions.iterator();
    while (true) {
      if (!iterator.hasNext()) {
        Logger.log(this.context, Logger.Level.INFO, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "GetPermissionsRequestExecutor", "notifySuccess()", stringBuilder.toString());
        try {
          this.callbacks.onSuccess(permissions);
          return;
        } catch (RemoteException remoteException) {
          remoteException.printStackTrace();
          return;
        } 
      } 
      Permission permission = iterator.next();
      stringBuilder.append(permission.getDisplayName()).append(",");
    } 
  }
}
