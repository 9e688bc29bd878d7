package com.lorvivel.command;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Holds a context without keeping it alive; contextRef.get() is null once it is gone.
 */
public final class ContextReference {

    public final WeakReference<Context> contextRef;

    public ContextReference(Context context) {
        this.contextRef = new WeakReference<>(context);
    }
}
