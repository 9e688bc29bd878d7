/*
 * Fetches an application's subscriptions for the signed-in user and reports them through the
 * caller's callbacks. getSubscriptions checks connectivity and the stored access token, then
 * enqueues a SubscriptionListRequest. That request's inline RequestCallback unwraps the
 * subscriptions list on success and sends any failure to notifyError with code 2. The callbacks
 * field is shared between the request and its reply, and every delivery skips a null callbacks
 * object.
 */
package com.lorvivel.command;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.callbacks.GetSubscriptionsRequestCallbacks;
import com.lorvivel.sdk.object.BaseResponseData;

public final class GetSubscriptionsRequestExecutor {
  GetSubscriptionsRequestCallbacks callbacks;
  
  Context context;
  
  public GetSubscriptionsRequestExecutor(Context context) {
    this.context = context;
  }
  
  public final void getSubscriptions(GetSubscriptionsRequestCallbacks callbacks, String appUid) {
    this.callbacks = callbacks;
    String accessToken = UserSession.getInstance(this.context).getAccessToken();
    // Connectivity is checked before the token, so a device that is offline and also has no token
    // reports code 3, not 7.
    if (!NetworkUtils.isNetworkAvailable2(this.context)) {
      notifyError(3);
      return;
    } 
    if (TextUtils.isEmpty(accessToken)) {
      notifyError(7);
      return;
    } 
    String authUrl = LorvivelEndpoints.getAuthUrl(this.context);
    RequestCallback object = new RequestCallback() {
        @Override
        public final void onResultSuccess(BaseResponseData response, Object requestData) {
          // The reply must be a SubscriptionsResponseData; any other type throws
          // ClassCastException at this cast.
          SubscriptionsResponseData responseData = (SubscriptionsResponseData)response;
          Logger.log(GetSubscriptionsRequestExecutor.this.context, Logger.Level.INFO, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "GetSubscriptionsRequestExecutor", "notifySuccess()", "SUCCESS");
          try {
            if (GetSubscriptionsRequestExecutor.this.callbacks != null)
              GetSubscriptionsRequestExecutor.this.callbacks.onSuccess(responseData.subscriptions); 
            return;
          } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
            return;
          } 
        }
        
        @Override
        public final void onResultError(String error, Object requestData) {
          // The error text is dropped here; callers receive only code 2.
          GetSubscriptionsRequestExecutor.this.notifyError(2);
        }
      };
    RequestParams requestParams = new RequestParams(this.context, appUid, authUrl, 0, object);
    (new SubscriptionListRequest(requestParams, accessToken)).enqueue();
  }
  
  protected final void notifyError(int errorCode) {
    Logger.log(this.context, Logger.Level.ERROR, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "GetSubscriptionsRequestExecutor", "notifyError()", "FAILED: ServerError: " + errorCode);
    try {
      if (this.callbacks != null)
        this.callbacks.onFailure(new Bundle(), errorCode); 
      return;
    } catch (RemoteException remoteException) {
      remoteException.printStackTrace();
      return;
    } 
  }
}
