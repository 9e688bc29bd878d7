package com.lorvivel.wtf;

import android.content.Context;

import com.android.volley.VolleyError;
import com.lorvivel.command.SettingsStore;

/**
 * The token service of the credential executors: a subclass fetches a refreshed or upgraded token
 * (blocking, on the caller's thread), and the static methods keep it in the settings.
 */
public abstract class TokenStore {

    // Set while an upgrade waits to be done; cleared when it is done or given up.
    private static final String PENDING_UPGRADE_KEY = "PENDING_TOKEN_UPGRADE";

    public abstract Token fetchToken(Context context) throws VolleyError;

    public abstract Token fetchUpgradedToken(Context context) throws VolleyError;

    /**
     * The access token becomes the Bearer token of every request (the SDK token), and the refresh
     * token is kept for the next refresh.
     */
    public static void saveToken(Context context, Token token) {
        SettingsStore settings = SettingsStore.getInstance(context);
        settings.setSdkToken(token.accessToken);
        settings.setRefreshToken(token.refreshToken);
    }

    public static void saveUpgradedToken(Context context, Token token) {
        saveToken(context, token);
        clearPendingUpgrade(context);
    }

    public static void clearPendingUpgrade(Context context) {
        SettingsStore.getInstance(context).getEditor().remove(PENDING_UPGRADE_KEY).commit();
    }
}
