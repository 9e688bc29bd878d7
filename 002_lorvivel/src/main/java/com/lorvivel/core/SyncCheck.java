package com.lorvivel.core;

import android.content.Context;

/**
 * A table whose rows are synced to the server, and that can tell whether it holds rows due for
 * syncing.
 */
public interface SyncCheck {
    boolean isEligible(Context context);
}
