/*
 * Handles one subscribe or unsubscribe request for an app and reports the outcome through the
 * given callback, either as success or as a numeric error code. subscribe stores the request, the
 * callback and the user session in fields. It then checks preconditions in a fixed order
 * (callback, network, access token, known event name) and dispatches on the action. The create and
 * delete paths enqueue an asynchronous request whose callback updates the local subscribers table
 * and calls notifySuccess or notifyError. On error each path retries by calling itself again, and
 * both paths share retryCount.
 */
package com.lorvivel.command;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks;
import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.object.SubscriptionRequest;
import com.lorvivel.standalonesdk.R;

import java.util.List;

public final class SubscriptionRequestExecutor {
   /**
    * Counts the attempts made, starting at 1. The retry checks allow attempts 1, 2 and 3 and then
    * give up.
    */
   int retryCount;
   SubscriptionRequest request;
   Context context;
   private SubscriptionRequestCallbacks callback;
   private UserSession session;

   public SubscriptionRequestExecutor(Context context) {
      this.retryCount = 1;
      this.context = context;
   }

   public final void subscribe(SubscriptionRequest request, SubscriptionRequestCallbacks callback) throws RemoteException {
      this.request = request;
      this.callback = callback;
      this.session = UserSession.getInstance(this.context);
      // A null callback returns without any network call or logging.
      if (callback == null) {
         // without a callback there is no one to report the result to
      } else {
         boolean check = NetworkUtils.isNetworkAvailable2(this.context);
         if (!check) {
            // Codes used here: 3 for no network, 7 for an empty token, 11 for an unknown event, 9
            // when the subscription count is not one, and 2 for a failed request. A null method
            // keeps notifyError from logging; the token and event cases log for themselves first.
            this.notifyError(3, (String)null);
         } else {
            check = TextUtils.isEmpty(this.session.getAccessToken());
            if (check) {
               Logger.log(this.context.getApplicationContext(), Logger.Level.ERROR, Logger.Category.SUBSCRIPTION, Logger.Type.DEFAULT, "SubscriptionRequestExecutor", "executeSubscriptionRequest()", "Invalid access token");
               this.notifyError(7, (String)null);
            } else if (EventDefinitionTableHandler.getInstance().getDefinitionByName(this.context, this.request.getEventName()) == null) {
               Logger.log(this.context.getApplicationContext(), Logger.Level.WARNING, Logger.Category.SUBSCRIPTION, Logger.Type.DEFAULT, "SubscriptionRequestExecutor", "executeSubscriptionRequest()", "Unknown event name");
               this.notifyError(11, (String)null);
            } else {
               String appUid = this.request.getAppUid();
               // Actions are compared case-insensitively. Any other action ends here without
               // calling the callback.
               if (this.request.getAction().equalsIgnoreCase("com.lorvivel.android.ACTION_REGISTER_EVENT")) {
                  this.createSubscription(appUid);
               } else if (this.request.getAction().equalsIgnoreCase("com.lorvivel.android.ACTION_UNREGISTER_EVENT")) {
                  this.deleteSubscription(appUid);
               }

            }
         }
      }
   }

   /**
    * Needs callback and request to be set, which subscribe does before any path gets here. The
    * failure carries the event name and an empty Bundle.
    */
   protected final void notifyError(int errorCode, String method) {
      if (!TextUtils.isEmpty(method)) {
         String message = String.format("FAILED: serverError: %s, method: %s", new Object[]{errorCode, method});
         Logger.log(this.context, Logger.Level.ERROR, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "SubscriptionRequestExecutor", "notifyError()", message);
      }

      try {
         this.callback.onFailure(this.request.getEventName(), new Bundle(), errorCode);
      } catch (RemoteException e) {
         e.printStackTrace();
      }

   }

   /**
    * Success passes the request's own identifier, not one taken from a server response.
    */
   protected final void notifySuccess(String method) {
      String message = String.format("SUCCESS: %s", method);
      Logger.log(this.context, Logger.Level.INFO, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "SubscriptionRequestExecutor", "notifySuccess()", message);

      try {
         this.callback.onSuccess(this.request.getEventName(), new Bundle(), this.request.getIdentifier());
      } catch (RemoteException e) {
         e.printStackTrace();
      }

   }

   final void createSubscription(final String appUid) {
      String url = LorvivelEndpoints.getAuthUrl(this.context);
      RequestCallback requestCallback = new RequestCallback() {
         @Override
         public final void onResultSuccess(BaseResponseData response, Object param) {
         if (response != null) {
            Logger.log(context, Logger.Level.INFO, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "SubscriptionRequestExecutor", "createSubscription()", "SUCCESS");
            AppSubscription subscription = (AppSubscription)response;
            EventSubscribersTable.getInstance().replaceSubscriber(context, subscription.eventName, appUid, subscription.identifier, subscription.usageDescription, subscription.lorvivelId);
            notifySuccess("v1/subscriptions");
         } else {
            notifyError(2, "v1/subscriptions");
         }
         }

         @Override
         public final void onResultError(String response, Object param) {
         // An error whose text contains the identifier-exists string resource counts as success.
         // It is logged as FAILED but reported through notifySuccess, and nothing is stored
         // locally.
         if (response.contains(context.getString(R.string.lorvivel_sdk_subscriptions_identifier_exists))) {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "SubscriptionRequestExecutor", "createSubscription()", "FAILED: " + response);
            notifySuccess("v1/subscriptions");
         } else if (retryCount < 3) {
            // retry until three attempts have been made
            retryCount++;
            // Trace: the first failure moves 1 to 2 and retries, the second moves 2 to 3 and
            // retries, and the third sees 3 and reports error 2.
            createSubscription(appUid);
         } else {
            Logger.log(context, Logger.Level.INFO, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "SubscriptionRequestExecutor", "createSubscription()", "FAILED: " + response);
            notifyError(2, "v1/subscriptions");
         }

         }
      };
      // The request is queued and the method returns at once; the callback above runs later.
      RequestParams params = new RequestParams(this.context, appUid, url, 1, requestCallback);
      CreateSubscriptionRequest subscriptionRequest = new CreateSubscriptionRequest(params, this.request);
      subscriptionRequest.enqueue();
   }

   private void deleteSubscription(final String appUid) {
      // Without an identifier, the stored subscriptions for this event and app are counted. The
      // call proceeds only when exactly one exists, and zero or several report error 9. The check
      // repeats on each retry.
      if (TextUtils.isEmpty(this.request.getIdentifier())) {
         EventSubscribersTable subscribersTable = EventSubscribersTable.getInstance();
         String eventName = this.request.getEventName();
         List subscriptionIds = subscribersTable.getSubscriptionIds(this.context, eventName, appUid);
         int count = subscriptionIds.size();
         if (count != 1) {
            this.notifyError(9, "v1/subscriptions");
            return;
         }
      }

      String url = LorvivelEndpoints.getAuthUrl(this.context);
      RequestCallback requestCallback = new RequestCallback() {
         @Override
         public final void onResultSuccess(BaseResponseData response, Object param) {
            Logger.log(context, Logger.Level.INFO, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "SubscriptionRequestExecutor", "deleteSubscription()", "SUCCESS");
            // Removes the local entry by the request's identifier once the server accepts the
            // delete.
            EventSubscribersTable.getInstance().removeSubscriber(context, request.getIdentifier());
            notifySuccess("v1/subscriptions");
         }

         @Override
         public final void onResultError(String response, Object param) {
            if (retryCount < 3) {
               // retry until three attempts have been made
               retryCount++;
               deleteSubscription(appUid);
            } else {
               Logger.log(context, Logger.Level.ERROR, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "SubscriptionRequestExecutor", "deleteSubscription()", "FAILED: " + response);
               notifyError(2, "v1/subscriptions");
            }

         }
      };
      RequestParams params = new RequestParams(this.context, appUid, url, 3, requestCallback);
      // Uses the access token carried in the request, not the session token checked in subscribe.
      SubscriptionDetailsRequest detailsRequest = new SubscriptionDetailsRequest(params, this.request.getIdentifier(), this.request.getAccessToken());
      detailsRequest.enqueue();
   }
}
