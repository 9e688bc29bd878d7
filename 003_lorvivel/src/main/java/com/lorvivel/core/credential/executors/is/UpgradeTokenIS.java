package com.lorvivel.core.credential.executors.is;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.android.volley.VolleyError;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.wtf.Token;
import com.lorvivel.wtf.TokenFetcher;
import com.lorvivel.wtf.TokenStore;

public class UpgradeTokenIS extends IntentService {

    /**
     * Static and public so other classes can see an upgrade in progress: true from entry until the
     * token is saved or the pending upgrade is cleared.
     */
    public static boolean upgrading = false;

    public UpgradeTokenIS() {
        super("UpgradeTokenIS");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        upgrading = true;

        TokenStore tokenStore = new TokenFetcher();
        try {

            Token upgradedToken = tokenStore.fetchUpgradedToken(getApplicationContext());
            if (upgradedToken != null) {
                TokenStore.saveUpgradedToken(getApplicationContext(), upgradedToken);
                upgrading = false;
                return;
            }

        } catch (VolleyError error) {
            Logger.log(getApplicationContext(), Logger.Level.ERROR, Logger.Category.CREDENTIALS,
                    Logger.Type.DEFAULT, "UpgradeTokenIS", "onHandleIntent", error.getMessage());
        }

        // Runs only when no token was saved: a null result or a VolleyError both clear the pending
        // upgrade before the flag drops.
        TokenStore.clearPendingUpgrade(getApplicationContext());
        upgrading = false;

    }
}
