// Stand-in for the unserved Google Analytics library (play-services-analytics-impl): turns an
// uncaught exception into a short description for ExceptionReporter.
package com.google.android.gms.analytics;

public interface ExceptionParser {

    String getDescription(String threadName, Throwable throwable);
}
