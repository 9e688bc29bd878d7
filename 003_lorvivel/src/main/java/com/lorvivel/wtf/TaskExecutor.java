package com.lorvivel.wtf;

import android.content.Context;

import com.lorvivel.android.utils.Logger;

/**
 * Runs job work off the main thread, one named thread per task.
 */
public class TaskExecutor {

    private static TaskExecutor instance;

    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public void execute(final Context context, final String threadName, final Runnable task) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Exception e) {
                    Logger.getInstance(context).log(Logger.Level.ERROR, Logger.Category.EXECUTOR, "TaskExecutor", threadName, e);
                }
            }
        }, threadName);
        thread.start();
    }
}
