package com.lorvivel.command;

import android.content.Context;
import android.text.format.DateUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the user attribute stored in UserSession to the auth server's attributes endpoint. It
 * runs only when the base checks pass and isBrazeEnabled() is true.
 */
public final class UserAttributesSync extends BaseSync {

    protected UserAttributesSync(final Context context, final SyncSource source, final SyncCallback callback) {
        this(context, false, source, callback);
    }

    protected UserAttributesSync(final Context context, final boolean isForced, final SyncSource source,
                                 final SyncCallback callback) {
        super(context, isForced, source, callback);
    }

    @Override
    public SyncType getSyncType() {
        return SyncType.USER_ATTRS;
    }

    @Override
    public boolean isReady() {
        // The base readiness checks come first, so the preference is read only when they pass.
        if (super.isReady() == false) {
            return false;
        } else {
            return UserSession.getInstance(context).isBrazeEnabled();
        }
    }

    @Override
    protected long getSyncInterval() {
        // 5 × 60,000 ms = 300,000 ms between syncs.
        return 5 * DateUtils.MINUTE_IN_MILLIS;
    }

    @Override
    protected final void performSync() {

        final Context context = this.context;
        final JsonSerializable attribute = UserSession.getInstance(context).getUserAttribute();
        // An empty JSON object counts as nothing to upload. It is reported as a completed sync and
        // no request is sent.
        if(attribute.toJson().length()==0){
            Logger.log(context, Logger.Level.DEBUG, Logger.Category.EXTERNALS, Logger.Type.CALLBACK, "EngagementUserAttributeHelper", "sync", "SUCCESS : No Data to sync");
            callback.onSyncCompleted2(SyncType.USER_ATTRS, isForceSync());
            return;
        }

        final JSONObject uploadParams = new JSONObject();

        final JSONArray arrayUser = new JSONArray();
        // The body wraps the single attribute object in an array, e.g. {"attributes":[{...}]}.
        arrayUser.put(attribute.toJson());

        try {
            uploadParams.put("attributes", arrayUser );

            final String url = LorvivelEndpoints.getAuthUrl(context) + "api/v1/meps/braze/users/attributes";

            final VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(url, Request.Method.POST);

            builder.withSuccessListener(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {
                    Logger.log(context, Logger.Level.DEBUG, Logger.Category.EXTERNALS, Logger.Type.CALLBACK, "EngagementUserAttributeHelper", "sync", "SUCCESS");
                    // The stored attribute is reset only after the server accepts it. A failed
                    // upload leaves it in place for the next sync.
                    AttributeUpdater.resetAttribute(context);
                    callback.onSyncCompleted2(SyncType.USER_ATTRS, isForceSync());

                }
            });

            builder.withErrorListener(new Response.ErrorListener() {

                @Override
                public void onErrorResponse(final VolleyError error) {
                    final String errMsg = error.getMessage();
                    // -1 means no HTTP response was received, for example on a timeout or with no
                    // connection.
                    final int errCode = error.networkResponse != null ? error.networkResponse.statusCode : -1;
                    callback.onSyncFailed2(SyncType.USER_ATTRS, false, errMsg, errCode, isForceSync());
                }
            });


            builder.withBody(uploadParams);
            builder.withFlag(false);
            NetworkRequestWrapper.enqueue(context , builder.build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
