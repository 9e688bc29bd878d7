/*
 * Implements the server side of the ILorvivelServiceBinder interface. Each incoming binder call is
 * handed to a new helper object built with the stored context, so no state other than that context
 * is kept between calls.
 */
package com.lorvivel.core;

import android.content.Context;
import android.os.RemoteException;

import com.lorvivel.sdk.callbacks.GetPermissionsRequestCallbacks;
import com.lorvivel.sdk.callbacks.GetSubscriptionsRequestCallbacks;
import com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks;
import com.lorvivel.sdk.object.SubscriptionRequest;
import com.lorvivel.sdk.service.ILorvivelServiceBinder;

public class LorvivelServiceStub extends ILorvivelServiceBinder.Stub
{
    private Context context;

	public LorvivelServiceStub(Context context_)
    {
		context = context_;
	}

	@Override
	public void executeSubscriptionRequest(SubscriptionRequest request, SubscriptionRequestCallbacks callbacks) throws RemoteException
    {
	    // A new SubscriptionManager is made for each request, and the results go back through the
	    // callbacks rather than a return value.
	    new SubscriptionManager(context).subscribe(request,callbacks);
	}

    @Override
    public void getSubscriptions(String token, GetSubscriptionsRequestCallbacks callbacks) throws RemoteException {
        // Note the argument order: the callbacks come first and the token second.
        new SubscriptionsRequester(context).getSubscriptions(callbacks, token);
    }

    @Override
    public boolean isApplicationAuthorizedInLorvivel( String appId )
    {
        // True only when the store returns a record for appId.
        return (AuthorizedAppStore.getInstance().getByAppId(context,appId) != null );
    }

    @Override
    public void getPermissions( String appId, GetPermissionsRequestCallbacks callbacks )
    {
        // Returns no value; the permissions, or the failure code, reach the caller through the
        // callbacks.
        new PermissionsRequester(context).requestPermissions( appId, callbacks );
    }
}
