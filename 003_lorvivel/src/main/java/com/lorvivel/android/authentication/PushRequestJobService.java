package com.lorvivel.android.authentication;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.AuthenticateManager;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.command.NetworkManager;
import com.lorvivel.command.ResponseListener;

@TargetApi(21)
public class PushRequestJobService extends JobService {
    private AuthenticateManager authManager = AuthenticateManager.getInstance();

    @Override
    public boolean onStartJob(final JobParameters params) {

        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.DEFAULT,
                getClass().getSimpleName(), "onStartJob()", null);

        String requestCode = (String) params.getExtras().get("REQUEST_CODE");

        authManager.sendPushRequest(getApplicationContext(), requestCode, new ResponseListener() {
            @Override
            public void onResultSuccess(BaseResponseData response, Object arg1) {
                jobFinished(params, shouldRetry());

                Logger.log(getApplicationContext(), Logger.Level.INFO, Logger.Category.JOB_SERVICE, Logger.Type.CALLBACK,
                        getClass().getSimpleName(), "sendPushRequest()", "Success");
            }

            @Override
            public void onResultError(String error, Object arg1) {
                jobFinished(params, shouldRetry());

                Logger.log(getApplicationContext(), Logger.Level.ERROR, Logger.Category.JOB_SERVICE, Logger.Type.CALLBACK,
                        getClass().getSimpleName(), "sendPushRequest()", "Failed: " + error);
            }
        });

        return true; // Answers the question: "Is there still work going on?"
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        String requestTag = (String) params.getExtras().get("REQUEST_TAG");
        NetworkManager.getInstance(getApplicationContext()).getRequestQueue().cancelAll(requestTag);
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.DEFAULT,
                getClass().getSimpleName(), "onStopJob()", "Cancel all push requests");

        return shouldRetry(); // Answers the question: "Should this job be retried?"
    }

    private boolean shouldRetry() {
        return AuthenticateManager.getInstance().shouldRetry();
    }
}
