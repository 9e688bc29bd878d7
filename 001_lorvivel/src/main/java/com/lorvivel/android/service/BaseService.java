package com.lorvivel.android.service;

import android.app.Service;
import android.app.job.JobParameters;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.Nullable;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.LorvivelController;

/**
 * Service that runs every start intent in arrival order on one background thread. Subclasses put
 * their work in processIntent.
 */
public class BaseService extends Service {

    protected Logger logger;
    protected ServiceHandler handler;
    private Looper looper;
    JobParameters jobParameters = null;

    boolean useJobScheduler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    @Override
    public void onCreate() {
        super.onCreate();
        logger = Logger.getInstance(getApplicationContext());
        logger.log(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.DEFAULT, getClass().getSimpleName(), "onCreate()", null);

        // A single HandlerThread serializes all intents, so processIntent never runs on the main
        // thread and never runs concurrently with itself.
        HandlerThread thread = new HandlerThread("BaseService", Process.THREAD_PRIORITY_FOREGROUND);
        thread.start();

        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
    }


    /**
     * Logs the destruction and releases the pending job, if any, before the real destroy.
     */
    @Override
    public void onDestroy() {
        logger.log(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.DEFAULT, getClass().getSimpleName(), "onDestroy()", null);

        // The job is finished at most once. Clearing the field keeps a later call from releasing
        // it again.
        if (this.jobParameters != null) {
            LorvivelController.getInstance().jobHelper.finishJob(this.jobParameters);
            this.jobParameters = null;
        }

        looper.quit();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Override of the intentHandling function to enqueue it for ordered work. This also guarantees
     * the order of calls will be enforced when overriding with everything done within the processIntent function.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        logger.log(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.DEFAULT, getClass().getSimpleName(), "onStartCommand()", "intent = " + intent);
        if (useJobScheduler && intent != null) {
            // Each start replaces the stored job parameters, so onDestroy finishes only the most
            // recent one.
            this.jobParameters = intent.getParcelableExtra("job_parameters");
        }
        Message msg = handler.obtainMessage();
        // startId travels in arg1. Intents from enqueueIntent leave it at 0.
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);
        // START_STICKY lets the system restart the service after a kill, possibly with a null
        // intent, which processIntent then receives.
        return START_STICKY;
    }

    /**
     * Intent processing function for this service. Should be overridden by subclasses, and intents will
     * be processed in the order they entered {@link #onStartCommand(Intent, int, int)}.
     */
    public void processIntent(Intent intent) {
        // place holder function to be overridden
    }

    /**
     * Call to enqueue work for this service. The intent will be processed in the order of call when
     * the previous ones are finished.
     */
    public final void enqueueIntent(Intent intent) {
        // Null intents are dropped here, unlike onStartCommand, which forwards them.
        if (intent != null) {
            Message msg = handler.obtainMessage();
            msg.obj = intent;
            handler.sendMessage(msg);
        }
    }

    /**
     * Handler class to run intents on a background thread in the order they came in.
     */
    final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            processIntent((Intent) msg.obj);
        }
    }
}
