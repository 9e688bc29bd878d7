/*
 * Fetches an app's public permissions with a Volley GET and passes the parsed list to remote
 * GetPermissionsRequestCallbacks. The callbacks are kept in a field so that notifySuccess and
 * notifyFailure, which the response listeners call, can reach them. A second call on the same
 * instance replaces that field, so any result still pending from the first call goes to the newer
 * callbacks.
 */
package com.lorvivel.core;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.sdk.callbacks.GetPermissionsRequestCallbacks;
import com.lorvivel.sdk.object.Permission;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionsRequester {

    private Context context;
    /**
     * Set by requestPermissions, and it must be set before either notify method runs.
     */
    private GetPermissionsRequestCallbacks callbacks;

    public PermissionsRequester(Context context) {
        this.context = context;
    }


    public void requestPermissions( String appId, final GetPermissionsRequestCallbacks callbacks )
    {
        this.callbacks = callbacks;
        // appId is inserted into the path without encoding; for example, "abc" gives apiBaseUrl +
        // "api/applications/abc/public".
        String url = ApiConfig.apiBaseUrl + "api/applications/" + appId + "/public";

        LorvivelJsonRequest request = new LorvivelJsonRequest(PreferencesManager.getInstance(context), Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse( JSONObject response )
                    {
                        JSONArray jsonArray = response.optJSONArray("permissions");

                        // A missing or empty "permissions" array is reported as failure code 8
                        // rather than as an empty success.
                        if (jsonArray == null || jsonArray.length() == 0)
                        {
                            notifyFailure( 8 );
                        }
                        else
                        {
                            ArrayList<Permission> permissions = new ArrayList<Permission>();
                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                // Entries that fail to parse are skipped, so success can carry
                                // fewer items than the array, or even an empty list.
                                try {
                                    permissions.add( Permission.fromJson(jsonArray.getJSONObject(i)));
                                } catch ( JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            notifySuccess(permissions);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse( VolleyError error )
            {
                // Every Volley error is reduced to code 2, and its details are dropped.
                notifyFailure(2);
            }
        }
        );
        // Volley neither stores this response in its cache nor answers this request from it.
        request.setShouldCache( false );
        // The queue is obtained with the application context, so it is not tied to the caller's
        // context.
        RequestManager.getInstance(context.getApplicationContext()).getRequestQueue().add(request);

    }


    protected void notifyFailure( int errorCode ) {

        FileLogger.getInstance(context).logRequest("api/applications/", 0 , true);
        try {
            // A RemoteException from the client process is caught and printed, so the caller gets
            // no further notice.
            callbacks.onFailure( new Bundle(), errorCode );
        } catch ( RemoteException e ) {
            e.printStackTrace();
        }

    }

    protected void notifySuccess( ArrayList<Permission> permissions ) {

        FileLogger.getInstance(context).logRequest("api/applications/", 0 , false);
        try {
            callbacks.onSuccess( permissions );
        } catch ( RemoteException e ) {
            e.printStackTrace();
        }
    }
}
