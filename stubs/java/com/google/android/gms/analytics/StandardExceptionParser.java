// Stand-in for the unserved Google Analytics library (play-services-analytics-impl): describes an
// exception by its root cause and the first stack frame from one of the given packages.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StandardExceptionParser implements ExceptionParser {

    private final List<String> packages = new ArrayList<>();

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
        if (context != null) {
            packages.add(context.getPackageName());
        }
        if (additionalPackages != null) {
            packages.addAll(additionalPackages);
        }
    }

    /** The innermost cause of t. */
    protected Throwable getCause(Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause;
    }

    /** The first frame in one of the packages, else the top frame, or null without frames. */
    protected StackTraceElement getBestStackTraceElement(Throwable t) {
        StackTraceElement[] frames = t.getStackTrace();
        if (frames == null || frames.length == 0) {
            return null;
        }
        for (StackTraceElement frame : frames) {
            for (String pkg : packages) {
                if (frame.getClassName().startsWith(pkg + ".")) {
                    return frame;
                }
            }
        }
        return frames[0];
    }

    protected String getDescription(Throwable cause, StackTraceElement element, String threadName) {
        StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
        if (element != null) {
            description.append(" (@").append(element.getClassName()).append(':')
                    .append(element.getMethodName()).append(':').append(element.getLineNumber()).append(')');
        }
        if (threadName != null) {
            description.append(" {").append(threadName).append('}');
        }
        return description.toString();
    }

    @Override
    public String getDescription(String threadName, Throwable t) {
        Throwable cause = getCause(t);
        return getDescription(cause, getBestStackTraceElement(cause), threadName);
    }
}
