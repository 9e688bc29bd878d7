/*
 * Deprecated helpers that read a token from an intent and check login state, plus the package name
 * to use and readable messages for numeric error codes. Both login checks depend only on the
 * access token held by UserSession.
 */
package com.lorvivel.standalonesdk.util;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lorvivel.sdk.service.LorvivelApiClient;
import com.lorvivel.command.LorvivelEndpoints;
import com.lorvivel.command.UserSession;

public class SDKUtils {
    /**
     * Returned by getLorvivelPackage only while staging endpoints are selected.
     */
    private static final String LORVIVEL_PACKAGE_STAGING = "com.lorvivel.weave.staging";

    @Deprecated
    public static String extractToken(Intent data) {
        // A null intent gives null, and so does an intent without the token extra.
        if (data != null) {
            return data.getStringExtra("com.lorvivel.android.EXTRA_TOKEN");
        }

        return null;
    }

    /**
     * The condition reduces to the negation of isLorvivelInstalledAndLoggedIn, so this returns
     * exactly that check's result.
     */
    @Deprecated
    public static boolean isConnected(Context context,
            com.lorvivel.sdk.service.LorvivelApiClient client) {
        if (!isLorvivelInstalledAndLoggedIn(context, client)
                && (TextUtils.isEmpty(UserSession.getInstance(context).getAccessToken())
                        || isLorvivelInstalledAndLoggedIn(context, client))) {
            return false;
        }
        return true;
    }

    @Deprecated
    public static boolean isLorvivelInstalledAndLoggedIn(Context context,
            com.lorvivel.sdk.service.LorvivelApiClient client) {
        // The client argument is not read. A non-empty access token alone means logged in, while a
        // null or empty token gives false.
        if (!TextUtils.isEmpty(UserSession.getInstance(context).getAccessToken())) {
            return true;
        }
        return false;
    }

    /**
     * Chosen by the LorvivelEndpoints.isStaging flag, so the result changes if that flag changes.
     */
    @NonNull
    public static String getLorvivelPackage() {
        if (LorvivelEndpoints.isStaging) {
            return LORVIVEL_PACKAGE_STAGING;
        } else {
            return "com.lorvivel.weave";
        }
    }

    public static String errorCodeToString(int errorCode) {
        // Codes 18 and 20 to 25 have no case of their own, so they return Unknown error, as do
        // zero, negative codes and anything above 28.
        switch (errorCode) {
            case 1:
                return "Unexpected error occurred";
            case 2:
                return "There was a server error";
            case 3:
                return "No network";
            case 4:
                return "Failed to start acme services";
            case 5:
                return "User canceled authentication with Acme (pressed back button)";
            case 6:
                return "Can't authenticate with Acme since the current package name doesn't match the package name you've specified to your application, on the acme dev site";
            case 7:
                return "Invalid access token";
            case 8:
                return "Error receiving application's permissions, there's no permissions defined to the appUid you're specifying.";
            case 9:
                return "Missing identifier - failed to query subscription identifier by event name";
            case 10:
                return "Android platform is missing to the call";
            case 11:
                return "Unknown event name, please check that the eventName you've specified is a valid Acme event name";
            case 12:
                // Returned with its format placeholder unfilled; the caller fills it, for example
                // with String.format.
                return "There was an error parsing class %s to json";
            case 13:
                return "Specified identifier already exists";
            case 14:
                return "Phone provided is invalid. Should be in the format COUNTRYCODEPHONENUMBER";
            case 15:
                return "Push token is empty or not set";
            case 16:
                return "Anonymous authentication failed";
            case 17:
                return "User cancelled authentication process";
            case 19:
                return "Authentication is already in progress";
            case 26:
                return "Missing required hardware BLUETOOTH or/and LOCATION";
            case 27:
                return "The supplied external ID is not valid, allowed chars: a-zA-Z0-9,'_','-'. max length 32 chars";
            case 28:
                return "An Internal SDK error has accord, please contact Acme support team";
            default:
                return "Unknown error";
        }
    }
}
