/*
 * A started service base that queues every start intent on one background HandlerThread.
 * Subclasses handle those intents in handleCommand2, one at a time and off the main thread.
 * onStartCommand keeps any JobParameters passed under "job_parameters", posts the intent to the
 * handler and returns START_STICKY. The kept parameters go back to the service manager through
 * finishJob, called by a subclass or, if still pending, by onDestroy, and the field is then
 * cleared.
 */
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
import com.lorvivel.command.LorvivelManager;

public class BaseService extends Service {

    protected Logger logger;

    JobParameters jobParameters = null;
    /**
     * JobParameters exist only from API 21, so the job extra is read only on those versions.
     */
    boolean supportsJobScheduler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    private MessageHandler handler;
    private Looper looper;

    private final class MessageHandler extends Handler{

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            handleCommand2((Intent)msg.obj);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        logger = Logger.getInstance(getApplicationContext());

        logger.log(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.DEFAULT, this.getClass().getSimpleName(), "onCreate()", null);

        // Background priority keeps queued commands from competing with the UI thread; onDestroy
        // quits this looper, which ends the thread.
        HandlerThread thread = new HandlerThread("BaseService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        looper = thread.getLooper();
        handler = new MessageHandler(looper);
    }

    @Override
    public void onDestroy() {

        logger.log(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.DEFAULT, this.getClass().getSimpleName(), "onDestroy()", null);

        if (jobParameters != null){
            finishJob(false);
        }

        looper.quit();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        logger.log(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.DEFAULT, this.getClass().getSimpleName(), "onStartCommand()", "intent = " + intent);

        // A sticky restart delivers a null intent, so the extra is read only when an intent
        // exists; each start with an intent overwrites the parameters kept from an earlier start.
        if (supportsJobScheduler && intent != null){
            jobParameters = intent.getParcelableExtra("job_parameters");
        }

        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);

        return START_STICKY;
    }

    protected void handleCommand2(Intent intent) {

    }

    /**
     * Hands the kept job and reschedule flag to the service manager, then clears the field so
     * onDestroy does not finish the same job a second time.
     */
    protected void finishJob(boolean needsReschedule){
        LorvivelManager.getInstance().getServiceManager().finishJob2(jobParameters, needsReschedule);
        jobParameters = null;
    }
}
