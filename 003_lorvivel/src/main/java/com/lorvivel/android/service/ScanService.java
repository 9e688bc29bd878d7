package com.lorvivel.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.Nullable;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.CombinedScanCollector;
import com.lorvivel.command.LocationRequestHelper;
import com.lorvivel.wtf.ScanEventTracker;
import com.lorvivel.android.database.DataCollectionUtils;
import com.lorvivel.command.SimpleCallback;

/**
 * Started service that runs each start command on one background thread and offers no binding.
 */
public class ScanService extends Service {

    private ServiceHandler handler;
    Logger logger;

    /**
     * Runs on the HandlerThread looper, so start intents are handled one at a time, in arrival
     * order, off the main thread.
     */
    final class ServiceHandler extends Handler {

        /**
         * Handler constructor
         *
         * @param looper The looper of the handler
         */
        ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Handle a service message.
         *
         * @param msg The message
         */
        @Override
        public final void handleMessage(final Message msg) {
            // A null intent, or an action other than SCAN_ACTION, stops the service without
            // scanning.
            Intent intent = (Intent) msg.obj;
            if (intent == null) {
                logger.log(Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SCAN, "ScanService", "performBackgroundTask()", "Intent may not be null.");
                stopSelf();
                return;
            }
            String action = intent.getStringExtra("com.lorvivel.ACTION");
            if (action == null || !action.equals("com.lorvivel.SCAN_ACTION")) {
                logger.log(Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SCAN, "ScanService", "performBackgroundTask()", "Action may not be null.");
                stopSelf();
                return;
            }

            // Initialization runs only after the intent has passed validation.
            LocationRequestHelper.ensureLocationEnabled(getApplicationContext());

            // Create a collector
            CombinedScanCollector collector = new CombinedScanCollector(getApplicationContext(), new SimpleCallback() {
                // Once a scan has started, stopping waits for this callback, so the service stays
                // up for the whole scan.
                @Override
                public void onComplete() {
                    // we got the scan complete callback, we can kill the service
                    logger.log(Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SCAN, "ScanService", "performBackgroundTask()", "Scan completed - shutting down ScanService");
                    stopSelf();
                }
            });

            if (collector.isRunning()) {
                logger.log(Logger.Level.WARNING, Logger.Category.DEFAULT, Logger.Type.SCAN, "ScanService", "performBackgroundTask", "Remote devices scanning in already in process - shutting down service");
                stopSelf();
            }
            // The interval passed is 900000 ms (15 minutes), keyed by KEY_LAST_SCAN_DATA.
            boolean shouldScan = DataCollectionUtils.shouldPerformSync(getApplicationContext(), "KEY_LAST_SCAN_DATA", 900000L);
            logger.log(Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SCAN, "ScanService", "performBackgroundTask()", " shouldScan = " + shouldScan);
            // Tracked whether or not a scan follows.
            ScanEventTracker.trackEvent(ScanService.this, "SCAN");
            if (shouldScan) {

                // The keep-alive sync service is started only when a scan is due, and before the
                // collector starts.
                Intent i = new Intent(getApplicationContext(), KeepAliveSyncIntentService.class);
                getApplicationContext().startService(i);

                // On failure the service stops here; on success it waits for onScanComplete.
                if (collector.start2()) {
                    logger.log(Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SCAN, "ScanService", "performBackgroundTask()", "Scan started successfully");
                } else {
                    logger.log(Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SCAN, "ScanService", "performBackgroundTask()", "collector.start return false - shutting down ScanService.");
                    stopSelf();
                }

            } else {
                logger.log(Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SCAN, "ScanService", "performBackgroundTask()", "DataCollectionUtils.shouldPerformSync returned false - shutting down ScanService.");
                stopSelf();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger = Logger.getInstance(getApplicationContext());
        logger.log(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.DEFAULT, "ScanService", "onCreate()", "onCreate()");
        // Launch the thread used to handle service commands
        HandlerThread handlerThread = new HandlerThread("BaseService", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        this.handler = new ServiceHandler(handlerThread.getLooper());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Send a service message (to be handled in the thread)
        Message msg = this.handler.obtainMessage();
        // The startId travels with the message in arg1.
        msg.arg1 = startId;
        msg.obj = intent;
        this.handler.sendMessage(msg);
        // Tell the system not to recreate the service if it is killed
        return Service.START_NOT_STICKY;
    }
}
