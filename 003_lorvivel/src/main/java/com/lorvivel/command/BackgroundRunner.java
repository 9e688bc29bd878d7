package com.lorvivel.command;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.lorvivel.android.utils.Logger;

/**
 * Runs a task on a fresh looper thread.
 */
public class BackgroundRunner {

    private static BackgroundRunner instance;

    /**
     * The instance is created lazily without locking.
     */
    public static BackgroundRunner getInstance() {
        if (instance == null) {
            instance = new BackgroundRunner();
        }

        return instance;
    }

    /**
     * Each call starts its own HandlerThread. The thread is quit after the runnable finishes.
     */
    public void runOnNewThread(Context context, String threadName, Runnable runnable) {
        try {
            final HandlerThread handlerThread = new HandlerThread(threadName);
            handlerThread.start();   //the looper exists only after the thread has started

            // getLooper blocks until the started thread has prepared its looper.
            Looper threadLooper = handlerThread.getLooper();

            Handler handler = new Handler(threadLooper);

            handler.post(runnable);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handlerThread.quitSafely();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

            // With a null context, a failure is only printed.
            if (context != null) {
                Logger.log(context, Logger.Level.ERROR,
                        Logger.Category.SERVICE,
                        getClass().getSimpleName(),
                        "onStartCommand()", e);
            }
        }
    }
}
