package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.core.ApiConfig;
import com.lorvivel.core.FileCompressor;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.NetworkUtils;
import com.lorvivel.core.PreferencesManager;
import com.lorvivel.core.RequestManager;
import com.lorvivel.core.ZipUploadRequest;

import java.io.File;

import org.json.JSONObject;

/**
 * Uploads gzip-compressed log files over Wi-Fi only, at most once every 3 hours unless forced.
 */
public class SendLogIntentService extends IntentService {

    private FileLogger logger;

    public SendLogIntentService(String name) {
        super(name);
    }

    public SendLogIntentService() {
        super(SendLogIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (getApplicationContext() == null || intent == null) {
            return;
        }
        logger = FileLogger.getInstance(getApplicationContext());

        if (!NetworkUtils.isWifiConnected(getApplicationContext())) {
            logger.logMessage("Info", "Not sending log, no wifi connection");
            return;
        }
        // unless forced, logs are sent at most once every 3 hours

        final boolean isForce = intent.getBooleanExtra("extra_force_send", false);

        logger.logMessage("Info", "SendLogIntentService [force send: " + isForce + "]");

        // 10,800,000 ms is 3 hours (3 × 60 × 60 × 1000). The last-sent time only changes after a
        // successful upload.
        if (!isForce && ((System.currentTimeMillis() - PreferencesManager.getInstance(getApplicationContext()).getLastSentLogTime()) < 10800000L)) {
            logger.logMessage("Info", "SendLogIntentService - Not sending file - it was sent in the last 3 hours");
            return;
        }

        // Every file in the active directory is sent, then the debug file. Each upload is queued
        // and completes asynchronously.
        File[] contentDownloadHistoryFiles = logger.getActiveDir().listFiles();
        if (contentDownloadHistoryFiles != null && contentDownloadHistoryFiles.length > 0) {
            for (File file : contentDownloadHistoryFiles) {
                sendLogFile(file);
            }
        }

        if (logger.getDebugFile() == null)
            return;

        sendLogFile(logger.getDebugFile());

    }

    private void sendLogFile(final File logFile) {
        logger.logMessage("Info", "SendLogIntentService [" + logFile.getName() + "]");
        final File gzFile;
        // Files not ending in .gz are compressed to a sibling "<name>.gz". Files already ending in
        // .gz are sent as they are.
        if (!logFile.getName().endsWith(".gz")) {
            gzFile = new File(logFile.getAbsolutePath() + ".gz");
            //compress file:
            FileCompressor.compressFile(logFile, gzFile);
        } else {
            gzFile = logFile;
        }

        // The user field joins the id, manufacturer, model, SDK level and Android ID with
        // underscores. Spaces in manufacturer and model also become underscores.
        final String url = ApiConfig.logHostUrl + "cb/logme?user=_android_"
                + PreferencesManager.getInstance(getApplicationContext()).getUserId()
                + "_" + Build.MANUFACTURER.replaceAll(" ", "_")
                + "_" + Build.MODEL.replaceAll(" ", "_")
                + "_" + Build.VERSION.SDK_INT
                + "_" + getAndroidId();

        ZipUploadRequest request = new ZipUploadRequest(PreferencesManager.getInstance(getApplicationContext()), url, gzFile.getAbsolutePath(),
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        logger.logMessage("Info", "Error sending log file " + logFile.getName() + ": " + error.getMessage());
                        logger.logRequest(url, 1, false);
                        Log.e(this.getClass().getSimpleName(), "Error sending log file " + logFile.getName() + ": " + error.getMessage());
                        // A .gz made here is temporary and is deleted on failure. A file that was
                        // already .gz is kept for a later attempt.
                        if (!logFile.getName().endsWith(".gz")) {//if gz file - don't delete here !
                            gzFile.delete();
                        }
                    }

                }, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                logger.logMessage("Info", "successfully sent log file " + logFile.getName() + ": " + response);
                logger.logRequest(url, 1, true);
                PreferencesManager.getInstance(getApplicationContext()).updateLastSentLogTime();
                File activeFile = logger.getActiveFile();
                // On success the gz is archived, unless there is no active file or the source is
                // the active log file. In that case only a temporary .gz is deleted.
                if (activeFile != null
                        && !logFile.getAbsolutePath().equals(activeFile.getAbsolutePath())) {//archive unless it is the active log file
                    logger.archiveFile(gzFile);
                } else if (!logFile.getName().endsWith(".gz")) {//if gz file - don't delete here !
                    gzFile.delete();
                }
            }
        });
        // Caching is turned off so that every upload reaches the server.
        request.setShouldCache(false);
        RequestManager.getInstance(getApplicationContext()).getRequestQueue().add(request);
    }

    private String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

}
