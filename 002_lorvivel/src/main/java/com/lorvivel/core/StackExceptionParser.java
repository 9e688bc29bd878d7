package com.lorvivel.core;

import android.content.Context;

import com.google.android.gms.analytics.StandardExceptionParser;

import java.util.Collection;

public class StackExceptionParser extends StandardExceptionParser {

    public StackExceptionParser(Context context, Collection<String> additionalPackages) {
        super(context, additionalPackages);
    }

    public String getDescription(String threadName, Throwable t) {

        String fullDesc =  getDescription(getCause(t), getBestStackTraceElement(getCause(t)), threadName);
        return fullDesc;
    }

    protected String getDescription(Throwable cause, StackTraceElement element, String threadName) {
        StringBuilder desc = new StringBuilder();
        desc.append(cause.getClass().getSimpleName());
        // With no usable frame the location part is left out and only the class name remains.
        if (element != null) {
            desc.append(String.format(" (@%s:%s:%s)", element.getClassName(), element.getMethodName(),
                    element.getLineNumber()));
        }

        // A null thread name leaves out the braces as well.
        if (threadName != null) {
            desc.append(String.format(" {%s}", threadName));
        }
        return desc.toString();
    }
}
