package com.lorvivel.core.credential.executors.js;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.android.volley.VolleyError;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.wtf.TaskExecutor;
import com.lorvivel.wtf.Token;
import com.lorvivel.wtf.TokenFetcher;
import com.lorvivel.wtf.TokenStore;

/**
 * Job service that upgrades the token
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class UpgradeTokenJS extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {

        // The fetch runs on TaskExecutor; returning true below keeps the job active until
        // jobFinished is called.
        TaskExecutor.getInstance().execute(getApplicationContext(), "UpgradeTokenJS", new Runnable() {
            @Override
            public void run() {

                // Becomes true only after saveUpgradedToken returns, so a null token and a
                // VolleyError both lead to clearing the pending upgrade.
                boolean tokenStoredSuccessfully = false;

                TokenStore tokenStore = new TokenFetcher();
                try {

                    Token upgradedToken = tokenStore.fetchUpgradedToken(getApplicationContext());
                    if (upgradedToken != null) {
                        TokenStore.saveUpgradedToken(getApplicationContext(), upgradedToken);
                        tokenStoredSuccessfully = true;
                        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.CREDENTIALS,
                                Logger.Type.DEFAULT, "UpgradeTokenJS", "onStartJob()", "Token has been Upgraded successfully");
                    }
                } catch (VolleyError error) {
                    Logger.log(getApplicationContext(), Logger.Level.ERROR, Logger.Category.CREDENTIALS,
                            Logger.Type.DEFAULT, "UpgradeTokenJS", "onStartJob", error.getMessage());
                }

                if (!tokenStoredSuccessfully) {
                    TokenStore.clearPendingUpgrade(getApplicationContext());
                }

                // False asks for no reschedule, even when the upgrade failed.
                jobFinished(params, false);

            }
        });

        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        // A job stopped by the system is dropped, not retried.
        return false;
    }
}
