package com.lorvivel.standalonesdk.util;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lorvivel.sdk.service.LorvivelApiClient;
import com.lorvivel.sdk.util.Utils;
import com.lorvivel.core.ApiConfig;
import com.lorvivel.core.PreferencesManager;

/**
 * Static helpers for token, connection state, Lorvivel package name and error texts.
 */
public class SDKUtils {

    private static final String LORVIVEL_PACKAGE_STAGING = "com.lorvivel.weave.staging";

    /**
     * Retrieve the SDK token of result intent
     */
    @Deprecated
    public static String extractToken(final Intent data){
        // A null intent yields null. Otherwise the extra's value is returned as stored.
        if (data != null) {
            return data.getStringExtra("com.lorvivel.android.EXTRA_TOKEN");
        }
        return null;
    }

    /**
     * Checks if the SDK is connected to a user account.
     *
     * @param context
     *            the application context
     * @param client
     *            the current {@link LorvivelApiClient}
     * @return true if connected, false otherwise
     */
    @Deprecated
    public static boolean isConnected(Context context, LorvivelApiClient client) {
        // True if the installed Lorvivel app is authorized and logged in. Failing that, a non-empty
        // locally stored access token is enough.
        return isLorvivelInstalledAndLoggedIn(context, client)
                || (!TextUtils.isEmpty(PreferencesManager.getInstance(context)
                .getAccessToken()) && !isLorvivelInstalledAndLoggedIn(context,
                client));
    }

    /**
     * This method is relevant only when Lorvivel is installed.
     *
     * @param context
     *            the application context
     * @param apiClient
     *            the current {@link LorvivelApiClient}
     * @return true if lorvivel is installed an logged in and connected with the
     *         application, otherwise false
     */
    public static boolean isLorvivelInstalledAndLoggedIn(Context context,
                                                      LorvivelApiClient apiClient) {
        // All three conditions must hold: the application is authorized in the Lorvivel package, that
        // package is installed, and a non-empty access token is stored. Evaluation stops at the
        // first one that fails.
        return (Utils.isApplicationAuthorizedInLorvivel(context, apiClient,
                getLorvivelPackage())
                && Utils.isPackageInstalled(getLorvivelPackage(), context) && !TextUtils
                .isEmpty(PreferencesManager.getInstance(context)
                        .getAccessToken()));
    }

    @NonNull
    public static String getLorvivelPackage() {
        // Both checks in isLorvivelInstalledAndLoggedIn use this name, so they follow the staging
        // flag.
        return ApiConfig.isStaging ? LORVIVEL_PACKAGE_STAGING : "com.lorvivel.weave";
    }

    /**
     * Returns a code description for the provided error code.
     *
     * @param errorCode
     *            an error code
     * @return a description for the provided error code
     */
    public static String errorCodeToString(int errorCode) {
        // Codes 1 to 14 have messages. Any other value, including 0 and negatives, gives "Unknown
        // error". The text for 12 has a %s placeholder for the caller to fill.
        switch (errorCode) {
            case 1:
                return "Unexpected error occurred";
            case 2:
                return "There was a server error";
            case 3:
                return "No network";
            case 4:
                return "Failed to start lorvivel services";
            case 5:
                return "User canceled authentication with Lorvivel (pressed back button)";
            case 6:
                return "Can't authenticate with Lorvivel since the current package name doesn't match the package name you've specified to your application, on the lorvivel dev site";
            case 7:
                return "Invalid access token";
            case 8:
                return "Error receiving application's permissions, there's no permissions defined to the appUid you're specifying.";
            case 9:
                return "Missing identifier - failed to query subscription identifier by event name";
            case 10:
                return "Android platform is missing to the call";
            case 11:
                return "Unknown event name, please check that the eventName you've specified is a valid Lorvivel event name";
            case 12:
                return "There was an error parsing class %s to json";
            case 13:
                return "Specified identifier already exists";
            case 14:
                return "Phone provided is invalid. Should be in the format COUNTRYCODEPHONENUMBER";
            default:
                return "Unknown error";
        }
    }
}
