package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lorvivel.android.service.CommandService;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.sdk.object.BaseResponseData;
import com.placer.client.Placer;

import org.json.JSONObject;

/**
 * Class Responsible for fetching the user preferences from the server and applying them
 *
 */

public final class GeneralCommandsSync extends BaseSync {

    UserSession settings;
    Logger logger;

    protected GeneralCommandsSync(Context context, SyncSource sSrc, SyncCallback responseCallback) {
        this(context, false, sSrc, responseCallback);
    }

    protected GeneralCommandsSync(Context context, boolean isForceSync, SyncSource sSrc, SyncCallback responseCallback) {
        super(context, isForceSync, sSrc, responseCallback);
        tag = "GeneralCommandsSync";
        settings = UserSession.getInstance(this.context);
        logger = Logger.getInstance(this.context);
    }

    @Override
    public final SyncType getSyncType() {
        return SyncType.GENERAL_COMMANDS;
    }

    @Override
    protected final void performSync() {
        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append("Type: ").append(SyncType.GENERAL_COMMANDS.name());
        messageBuilder.append(" isForceSync: ").append(isForceSync());
        messageBuilder.append(" Chunk: ").append(chunk);
        logger.log(Logger.Level.INFO, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, tag, "sync", messageBuilder.toString());

        Intent trueLocIntent = new Intent(context, CommandService.class);
        // Command 56 is built and executed on every sync, before the preferences request is sent.
        trueLocIntent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 56);
        CommandService.handleWork(context, trueLocIntent);

        String getApiUrl = LorvivelEndpoints.getAuthUrl(context) + "api/users/preferences";
        // Method 0 is sent with no body. The response comes back to this object.
        RequestParams requestParams = new RequestParams(context, getApiUrl, 0, null, this);
        NetworkRequestWrapper.sendSyncRequest(requestParams, null, null, syncSource);
    }

    @Override
    protected final long getSyncInterval() {
        // 300 minutes is 18,000,000 ms, much longer than the data syncs.
        return 300 * 60 * 1000; //300 minutes
    }

    @Override
    public final void onResultSuccess(BaseResponseData responseData, Object dataObject) {
        // Parsing runs on a new thread, so onSyncCompleted2 is called from that thread after
        // onResultSuccess has returned.
        final JSONObject jsonObject = (JSONObject) responseData.getResponse();
        final Context context1 = context;
        final UserSession settings1 = settings;
        final Logger logger1 = logger;
        final String tag1 = tag;
        Thread parseThread = new Thread(new Runnable() {

            //After all preference are update we will called with this flag and if needed we will deactivate place service
            private boolean needToDeactivatePlaceService = true;

            @Override
            public void run() {
                // With no "android" object, no preference changes, but Placer is still deactivated
                // below.
                if (!jsonObject.isNull("android")) {
                    JSONObject jObj = jsonObject.optJSONObject("android");
                    //Check should we send background logs on force sync
                    UserSession.getInstance(context1).setShouldSendBackgroundLogForce(jObj.optBoolean("send_logs"));
                    //Parse Log Level as defined in SDK
                    String loggerLevelString = jObj.optString("logLevel");
                    if (!TextUtils.isEmpty(loggerLevelString)) {
                        try {
                            Logger.Level loggerLevel = Logger.Level.valueOf(loggerLevelString);
                            settings1.setLogLevel(loggerLevel);
                        } catch (IllegalArgumentException e) {
                            logger1.log(Logger.Level.ERROR, Logger.Category.SYNC_MANAGER, tag1, "setLoggerLevel", e);
                        }
                    }
                    //Check should we activate Places service
                    if (!jObj.isNull("places_service") && jObj.optBoolean("places_service")) {
                        String placesKey = jObj.optString("places_service_key");
                        // Placer stays active only when places_service is true and Placer is on
                        // the classpath. A missing key still counts as activated.
                        needToDeactivatePlaceService = !activatePlaces(placesKey);
                    }
                    // An absent or null braze_enabled counts as false, and false also resets the
                    // attributes.
                    boolean brazeEnabled = false;
                    if (!jObj.isNull("braze_enabled")) {
                        brazeEnabled = jObj.optBoolean("braze_enabled");
                    }

                    UserSession.getInstance(context).setBrazeEnabled(brazeEnabled);
                    if (!brazeEnabled) {
                        AttributeUpdater.resetAttribute(context);
                    }

                    // An absent engagement_enabled is stored as false.
                    boolean engagementEnabled = jObj.optBoolean("engagement_enabled", false);
                    UserSession.getInstance(context).setEngagementEnabled(engagementEnabled);
                }
                // Deactivation runs when places_service is off or absent, or when the Placer class
                // is missing.
                if (needToDeactivatePlaceService ) {
                    deactivatePlaces();
                }
                // Completion is reported only after every preference has been applied.
                onSyncCompleted2(SyncType.GENERAL_COMMANDS, isForceSync());
            }
        });

        parseThread.setName("GeneralCommandsSyncParseThread");
        parseThread.start();
    }

    /**
     * Check if {@link Placer} class is in the application path.
     * If the the class not found, we won't try to start the Placer service.
     * If place service is activation enabled, Placer.activateWithKey() method will be called and start the service.
     *
     * @param placesKey
     * @return true if places SDK is in dependency - otherwise false and service won't be activated
     */
    final boolean activatePlaces(String placesKey) {
        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append("Type: ").append(SyncType.GENERAL_COMMANDS.name());
        messageBuilder.append(" isForceSync: ").append(isForceSync());
        try {
            // Probing the class first turns a missing Placer dependency into a caught
            // ClassNotFoundException before any Placer method is linked.
            Class.forName("com.placer.client.Placer");
            // If Placer dependency is included we activate its service
            String lorvivelId = settings.getLorvivelId();
            // An empty key or lorvivel id skips activation, but the method still returns true.
            if (!TextUtils.isEmpty(placesKey) && !TextUtils.isEmpty(lorvivelId)) {
                Placer.activateWithKey(context, placesKey);
                Placer.setUserId(lorvivelId);
            }
            messageBuilder.append("Placer Dependency is Found - Placer is activated.");
            logger.log(Logger.Level.INFO, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, tag, "activatePlacesService", messageBuilder.toString());
            return true;
        } catch (ClassNotFoundException e) {
            // If Placer dependency is not included we will log that and won't activate its service
            messageBuilder.append("Placer Dependency is Not Found - Placer SDK will not be used. - Consider adding Placer dependency to your build.gradle file");
            logger.log(Logger.Level.ERROR, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, tag, "activatePlacesService", messageBuilder.toString());
            return false;
        }
    }

    /**
     * Deactivates the Placer service if it is active.
     * Only has an effect if the Placer dependency is in the application path.
     */
    final boolean deactivatePlaces() {
        try {
            Class.forName("com.placer.client.Placer");
            // If Placer dependency is included we deactivate its service
            if (Placer.isActive(context)) {
                Placer.deactivate(context);
            }
            // Returns true whenever Placer is on the classpath, whether or not it was active.
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
