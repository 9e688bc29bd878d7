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
 * Job-based refresh: the work runs on TaskExecutor, and the job is marked finished when the
 * attempt ends.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RefreshTokenJS extends JobService {

    /**
     * Minimum gap in milliseconds between scheduling and running, enforced only below API 24;
     * public and static so it can be changed at runtime.
     */
    public static long minRefreshIntervalMs = 60000;

    @Override
    public boolean onStartJob(final JobParameters params) {

        boolean allowedToRun = false;

        // From API 24 the job always runs, with no gap check.
        if (Build.VERSION.SDK_INT >= 24) {

            allowedToRun = true;
        } else {

            // A missing "schedule_timestamp" extra reads as 0, so the elapsed time is huge and the
            // job runs. With the extra, scheduled at 1,000,000 ms and started at 1,030,000 ms
            // gives 30,000 ms, under 60,000, so the job is skipped.
            long scheduleTimestampMS = params.getExtras().getLong("schedule_timestamp", 0);
            long currentTimeMS = System.currentTimeMillis();
            if (currentTimeMS - scheduleTimestampMS >= minRefreshIntervalMs) {

                allowedToRun = true;
            }
        }

        if (allowedToRun) {

            TaskExecutor.getInstance().execute(getApplicationContext(), "RefreshTokenJS", new Runnable() {
                @Override
                public void run() {

                    TokenStore tokenStore = new TokenFetcher();

                    try {

                        Token refreshedToken = tokenStore.fetchToken(getApplicationContext());
                        if (refreshedToken != null) {
                            TokenStore.saveToken(getApplicationContext(), refreshedToken);
                            Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.CREDENTIALS,
                                    Logger.Type.DEFAULT, "RefreshTokenJS", "onStartJob()", "Token has been refreshed successfully");
                        }
                    } catch (VolleyError error) {
                        Logger.log(getApplicationContext(), Logger.Level.ERROR, Logger.Category.CREDENTIALS,
                                Logger.Type.DEFAULT, "RefreshTokenJS", "onStartJob()", error.getMessage());
                    }

                    // Called on success, null token and VolleyError alike; false asks for no
                    // reschedule.
                    jobFinished(params, false);

                }
            });

            // True tells the scheduler the work goes on in another thread until jobFinished is
            // called.
            return true;
        }

        // Too soon after scheduling: the job ends at once with nothing done.
        return false;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        // A job stopped by the system is not rescheduled.
        return false;
    }
}
