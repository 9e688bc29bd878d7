/*
 * Registers or removes a client's subscription to a named event and reports the outcome through
 * the caller's SubscriptionRequestCallbacks. subscribe runs local checks, then fetches the current
 * application's data. The success callback for that fetch saves the data, checks event permissions
 * and, depending on the request action, calls registerSubscription or unregisterSubscription. Both
 * of those send one backend request, retry it on error while retryCount allows, and update the
 * local subscriber database on success. request, callbacks and retryCount are instance fields that
 * the asynchronous callbacks read when they fire, so a new subscribe call replaces them for any
 * callbacks still pending.
 */
package com.lorvivel.core;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks;
import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.object.SubscriptionRequest;
import com.lorvivel.standalonesdk.R;

import java.util.ArrayList;

public class SubscriptionManager {
    private SubscriptionRequest request;
    private SubscriptionRequestCallbacks callbacks;
    private Context context;
    private PreferencesManager accessTokenStore;
    /**
     * Counts attempts from 1; with MAX_RETRY_COUNT at 3, failures at counts 1 and 2 retry and a
     * failure at 3 reports, so there are at most three tries.
     */
    private int retryCount = 1;
    private final int MAX_RETRY_COUNT = 3;

    public SubscriptionManager(Context context) {
        this.context = context;
    }

    /**
     * The checks run in a fixed order, and the first one that fails reports its reason and
     * returns; only when all of them pass is the application-info request enqueued.
     */
    public void subscribe(SubscriptionRequest request, SubscriptionRequestCallbacks callbacks)
            throws RemoteException {
        this.request = request;
        this.callbacks = callbacks;
        this.accessTokenStore = PreferencesManager.getInstance(context);
        // Reset on each call so that register and unregister retries start with a full budget.
        this.retryCount = 1;

        // With no callbacks nothing can be reported, so the request is dropped after logging; this
        // also keeps reportFailure from ever seeing null callbacks.
        if (callbacks == null) {
            Log.w(getClass().getSimpleName(), "Subscription Request : callbacks = null");
            return;
        }

        if (!NetworkUtils.isNetworkConnected(context)) {
            Log.w(getClass().getSimpleName(), "Subscription Request : no network");
            reportFailure(3, null, -1);
            return;
        }

        // The stored token is only checked for presence; the network requests send
        // request.getAccessToken() instead.
        if (TextUtils.isEmpty(accessTokenStore.getAccessToken())) {
            Log.w(getClass().getSimpleName(), "Subscription Request : invalid access token");
            reportFailure(7, null, -1);
            return;
        }

        // The event name must already be known to the local EventDefinitionStore.
        if (EventDefinitionStore.getInstance().getByName(context, request.getEventName()) == null) {
            Log.w(getClass().getSimpleName(), "Subscription Request : unknown event name");
            reportFailure(11, null, -1);
            return;
        }

        //get current application info
        new AppInfoRequest(new RequestParams(context, MapUrls.BASE_URL,
                0, new ResultCallback2() {
            @Override
            public void onResultSuccess(BaseResponseData baseResponseData, Object o) {
                // The data is saved before the permission check, so it is stored even when that
                // check fails.
                AuthorizedAppData appData = (AuthorizedAppData) baseResponseData;
                //save app data for further use
                AuthorizedAppStore.getInstance().save(context, appData);
                //check if client has permissions for this event
                if (LorvivelHelper.getEventPermissions(context, SubscriptionManager.this.request.getEventName()) == null) {
                    Log.w(getClass().getSimpleName(), "Subscription Request : no event related permissions");
                    reportFailure(8, "api/applications/current", 0);
                    return;
                }
                // The action is matched ignoring case; any other action ends here with neither a
                // success nor a failure callback.
                if (SubscriptionManager.this.request.getAction().equalsIgnoreCase("com.lorvivel.android.ACTION_REGISTER_EVENT"))
                    registerSubscription(appData.mAppId, appData.getName());
                else if (SubscriptionManager.this.request.getAction().equalsIgnoreCase("com.lorvivel.android.ACTION_UNREGISTER_EVENT"))
                    unregisterSubscription(appData.mAppId);
            }

            @Override
            public void onResultError(String s, Object o) {
                //problem getting app data
                Log.w(getClass().getSimpleName(), "Subscription Request : get current application returns error");
                reportFailure(2, "api/applications/current", 0);
            }
        }), request.getAccessToken()).enqueue();
    }

    /**
     * Writes to FileLogger only when an endpoint is given, so the local-check failures, which pass
     * null, are not logged; onFailure always receives the event name, an empty Bundle and the
     * reason.
     */
    protected void reportFailure(int reason, String endpoint, int requestMethod) {
        //report failure to file logger
        if (!TextUtils.isEmpty(endpoint))
            FileLogger.getInstance(context).logRequest(endpoint, requestMethod, false);

        try {
            callbacks.onFailure(request.getEventName(), new Bundle(), reason);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always logs, and passes the request's own identifier to onSuccess, not one from the
     * response.
     */
    protected void reportSuccess(String endpoint, int requestMethod) {
        //report success to file logger
        FileLogger.getInstance(context).logRequest(endpoint, requestMethod, true);
        try {
            callbacks.onSuccess(request.getEventName(), new Bundle(), request.getIdentifier());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void registerSubscription(final String appId, final String eventName) {
        new SubscribeRequest(new RequestParams(context, appId, MapUrls.BASE_URL,
                1, new ResultCallback2() {
            @Override
            public void onResultSuccess(BaseResponseData data, Object o) {
                // Null data counts as a failure even though the request itself succeeded.
                if (data != null) {
                    AppSubscription subscription = (AppSubscription) data;
                    // The row is keyed by appId and the response's event name, which is the pair
                    // unregisterSubscription later queries when it has no identifier.
                    EventSubscriberDb.getInstance().saveSubscriber(context, subscription.eventName, appId, subscription.identifier,
                            subscription.usageDescription, subscription.lorvivelId);
                    reportSuccess("v1/subscriptions", 1);
                } else
                    reportFailure(2, "v1/subscriptions", 1);
            }

            @Override
            public void onResultError(String message, Object data) {
                // An error whose message contains the localized "identifier exists" string counts
                // as success, but no local subscriber row is written.
                if (message.contains(context.getString(R.string.lorvivel_sdk_subscriptions_identifier_exists)))
                    reportSuccess("v1/subscriptions", 1);
                else if (retryCount < MAX_RETRY_COUNT) {
                    Log.w(getClass().getSimpleName(), "Subscription Request : failed, we'll retry to subscribe since we have " + retryCount + "/" + MAX_RETRY_COUNT + " retries.");
                    retryCount++;
                    // A retry sends a new SubscribeRequest for the same request; retryCount is
                    // shared with unregister and reset only by subscribe.
                    registerSubscription(appId, eventName);
                } else
                    reportFailure(2, "v1/subscriptions", 1);
            }
        }), request).enqueue();

    }

    private void unregisterSubscription(final String appId) {
        final String identifier;
        // Without an identifier in the request, the local database must hold exactly one
        // subscription id for this event and app; zero or several ids fail with reason 9.
        if (TextUtils.isEmpty(request.getIdentifier())) {
            ArrayList<?> subscriptionId = EventSubscriberDb.getInstance().getSubscriptionIds(context, request.getEventName(), appId);
            if (subscriptionId == null || subscriptionId.size() != 1) {
                Log.e(getClass().getSimpleName(), "Failed to query subscription identifier by event name: " + request.getEventName() + " and appId: " + appId);
                reportFailure(9, "v1/subscriptions", 3);
                return;
            }
            identifier = String.valueOf(subscriptionId.get(0));
        } else
            identifier = request.getIdentifier();
        //delete the subscription
        new SubscriptionDetailsRequest(new RequestParams(context, appId, MapUrls.BASE_URL,
                3, new ResultCallback2() {
            @Override
            public void onResultSuccess(BaseResponseData data, Object o) {
                //remove subscribing application from local database
                EventSubscriberDb.getInstance().deleteBySubscriptionId(context, identifier);
                //handle result success
                reportSuccess("v1/subscriptions", 3);
            }

            @Override
            public void onResultError(String s, Object o) {
                if (retryCount < MAX_RETRY_COUNT) {
                    Log.w(getClass().getSimpleName(), "Delete Subscription Request : failed, we'll retry to delete subscription since we have " + retryCount + "/" + MAX_RETRY_COUNT + " retries.");
                    retryCount++;
                    // A retry repeats the identifier resolution as well as the request.
                    unregisterSubscription(appId);
                } else
                    reportFailure(2, "v1/subscriptions", 3);
            }
        }), identifier, request.getAccessToken()).enqueue();
    }
}
