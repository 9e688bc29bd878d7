// Stand-in for the unserved Google Analytics library (play-services-analytics-impl): an uncaught
// exception handler that sends an exception hit to its Tracker, then passes the exception on to the
// handler it wraps.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler originalHandler;
    private ExceptionParser exceptionParser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context) {
        this.tracker = tracker;
        this.originalHandler = originalHandler;
        this.exceptionParser = new StandardExceptionParser(context, null);
    }

    public void setExceptionParser(ExceptionParser exceptionParser) {
        this.exceptionParser = exceptionParser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "exception");
        hit.put("&exd", exceptionParser.getDescription(thread != null ? thread.getName() : null, throwable));
        hit.put("&exf", "1");
        tracker.send(hit);
        if (originalHandler != null) {
            originalHandler.uncaughtException(thread, throwable);
        }
    }
}
