package com.lorvivel.standalonesdk.events;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.resources.authentication.AuthenticationState;
import com.lorvivel.command.AuthenticateManager;
import com.lorvivel.command.LocationRequestHelper;
import com.lorvivel.command.NetworkUtils;
import com.lorvivel.command.LorvivelController;
import com.lorvivel.command.ReportSender;
import com.lorvivel.command.SyncManager;
import com.lorvivel.command.UserSession;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory class which is responsible to detect and create a Lorvivel push notification.
 */
public class LorvivelPushCommandFactory {
    private static LorvivelPushCommandFactory sInstance;

    /**
     * Created on first call and reused afterwards.
     */
    public static LorvivelPushCommandFactory getInstance() {
        if (sInstance == null) {
            sInstance = new LorvivelPushCommandFactory();
        }
        return sInstance;
    }

    /**
     * @param data The push data map.
     * @return true if the push is a Lorvivel event.
     * @deprecated Use {@link #isLorvivelPush(Context, Map, LorvivelEventCallBack)}
     */
    @Deprecated
    public boolean isLorvivelEvent(Map<String, String> data) {

        // Only inspects pushType; unlike isLorvivelPush, it handles nothing and sends no report.
        if (data == null || data.isEmpty()) return false;

        return "lorvivel_event".equalsIgnoreCase(data.get("pushType"));
    }

    /**
     * Checks if a received push notification is a Lorvivel push and handles it.
     *
     * @param context  context.
     * @param data     The push data map.
     * @param callBack {@link LorvivelEventCallBack}.
     * @return true if the push was handled as a Lorvivel push.
     */
    public boolean isLorvivelPush(Context context, Map<String, String> data, LorvivelEventCallBack callBack) {
        Context appContext = context.getApplicationContext();

        // An empty or missing map is not a Lorvivel push, but the default report is still sent before
        // returning false.
        if (data == null || data.isEmpty()) {
            // call default report sender
            ReportSender.sendDefaultReport(appContext);
            return false;
        }

        // lorvivel events
        if ("lorvivel_event".equalsIgnoreCase(data.get("pushType"))) {
            //LorvivelEvent
            if (callBack != null) {
                // pushType matched case-insensitively. true is returned even when callBack is null
                // and no event is delivered.
                LorvivelEvent ne = LorvivelPushCommandFactory.getInstance().getEvent(data);
                callBack.lorvivelEventDetected(ne);
            }
            return true;
        }

        // If this is an authentication push request
        if ("lorvivel_tk".equalsIgnoreCase(data.get("pushType"))) {
            //Authentication
            Logger.log(context, Logger.Level.DEBUG, Logger.Category.AUTHENTICATION, Logger.Type.LORVIVEL, "LorvivelPushCommandFactory", "isLorvivelPush()", "Authentication Push");

            AuthenticateManager authenticateManager = AuthenticateManager.getInstance();
            String pushData = data.get("pushData");

            // Continue only while the access token is requested.
            if (!authenticateManager.authState.equals(AuthenticationState.AccessTokenRequested)) {
                // Ignoring this push request
                Logger.log(appContext.getApplicationContext(), Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT, "AuthenticateManager", "parseAuthPush", "Not AccessTokenRequested state, wouldn't continue the auth");

            } else {
                Context authContext = appContext.getApplicationContext();

                if (!TextUtils.isEmpty(pushData) && pushData.length() > 6) {
                    try {
                        // Set before parsing, so it stays set even when parsing then fails.
                        authenticateManager.registeredContext = authContext;
                        JSONObject pushDataJson = null;
                        pushDataJson = new JSONObject(pushData);

                        // The content is padded by 3 characters on each side and holds reversed Base64
                        String encodedToken = pushDataJson.optString("content");
                        // Drops three characters from each end. For example, a 10-character
                        // content keeps indices 3 to 6.
                        encodedToken = encodedToken.substring(3, encodedToken.length() - 3);
                        String value = new StringBuilder(encodedToken).reverse().toString();
                        byte[] data2 = Base64.decode(value, Base64.DEFAULT);
                        String text = new String(data2, "UTF-8");

                        JSONObject json = new JSONObject(text);

                        // getString throws when either key is missing, so neither token is stored
                        // and sendCommands is not called.
                        String token = json.getString("token");
                        String sdkToken = json.getString("sdkToken");

                        // sdkToken is stored as the access token, and token as the user access
                        // token.
                        UserSession.getInstance(authContext).setAccessToken(sdkToken);
                        UserSession.getInstance(authContext).setUserAccessToken(token);

                        // Runs only after both tokens are saved.
                        LorvivelController.sendCommands(authContext, authenticateManager.pushToken);

                    } catch (JSONException exception) {
                        Logger.logThrowable(authContext, Logger.Level.ERROR, Logger.Category.AUTHENTICATION, "AuthenticateManager", "parseAuthPush()", exception);
                        exception.printStackTrace();
                    } catch (UnsupportedEncodingException u) {
                        Logger.logThrowable(authContext, Logger.Level.ERROR, Logger.Category.AUTHENTICATION, "AuthenticateManager", "parseAuthPush()", u);
                        u.printStackTrace();
                    }
                } else {
                    String errorMsg = "Invalid content: " + pushData;
                    Logger.log(authContext, Logger.Level.ERROR, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT, "AuthenticateManager", "parseAuthPush()", errorMsg);
                }
            }
            // Every lorvivel_tk push counts as handled, whether the tokens were stored, ignored or
            // failed to parse.
            return true;
        } else if ("lorvivel_data_collection".equalsIgnoreCase(data.get("pushType"))) {

            // Uses the caller's context as passed, while the sync and data collection below use
            // the application context.
            LocationRequestHelper.ensureLocationEnabled(context);

            SyncManager.getInstance().startSync(appContext, true, SyncSource.SilentPush,
                    SyncType.GENERAL_COMMANDS, SyncType.CHANNELS,
                    SyncType.DEBUG_LOGS, SyncType.ENGAGEMENTS);

            LorvivelController.getInstance();

            // log push received
            Logger.getInstance(appContext).log(Logger.Level.INFO, Logger.Category.RECEIVER, Logger.Type.LORVIVEL, "LorvivelPushCommandFactory", "isLorvivelPush", "Silent Push Received");

            NetworkUtils.startDataCollectionWithSync(appContext, SyncSource.SilentPush);

            return true;
        } else {
            // call default report sender
            ReportSender.sendDefaultReport(appContext);
        }

        // Reached only for unrecognized push types, after the default report has been sent.
        return false;
    }

    /**
     * Gets the Lorvivel event.
     *
     * @param data The push data map.
     * @return The Lorvivel event.
     */
    public LorvivelEvent getEvent(Map<String, String> data) {
        // Returns null, not an empty event, for an empty map or missing pushData.
        if (data == null || data.isEmpty()) return null;

        String pushData = data.get("pushData");
        if (TextUtils.isEmpty(pushData)) return null;
        JSONObject d = null;
        try {
            d = new JSONObject(pushData);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return new LorvivelEvent(d);
    }
}
