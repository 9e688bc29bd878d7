package com.lorvivel.core.credential.executors.is;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.android.volley.VolleyError;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.wtf.Token;
import com.lorvivel.wtf.TokenFetcher;
import com.lorvivel.wtf.TokenStore;

/**
 * Handles one token refresh per intent on the IntentService worker thread and reports the outcome
 * to listeners as a boolean broadcast.
 */
public class RefreshTokenIS extends IntentService {

    public RefreshTokenIS() {
        super("RefreshTokenIS");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        TokenStore tokenStore = new TokenFetcher();

        try {

            Token refreshedToken = tokenStore.fetchToken(getApplicationContext());
            if (refreshedToken != null) {
                TokenStore.saveToken(getApplicationContext(), refreshedToken);
                broadcastResult(true);
                return;
            }
        } catch (VolleyError error) {
            Logger.log(getApplicationContext(), Logger.Level.ERROR, Logger.Category.CREDENTIALS,
                    Logger.Type.DEFAULT, "RefreshTokenIS", "onHandleIntent()", error.getMessage());
        }

        // Reached both when fetchToken returns null and when it throws a VolleyError, so both of
        // those outcomes report false.
        broadcastResult(false);

    }

    /**
     * Listeners match on this action string and read the boolean under the RESULT extra key, so
     * changing either string cuts them off.
     */
    private void broadcastResult(boolean result) {
        Intent broadcastIntent = new Intent("com.lorvivel.core.credential.service.TokenService.TOKEN_ACTION");
        broadcastIntent.putExtra("com.lorvivel.core.credential.service.TokenService.RESULT", result);
        sendBroadcast(broadcastIntent);
    }
}
