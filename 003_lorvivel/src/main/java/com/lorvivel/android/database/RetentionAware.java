package com.lorvivel.android.database;

import android.content.Context;

/**
 * A table whose rows expire: isExpired tells whether its oldest rows are older than its retention
 * allows.
 */
public interface RetentionAware {
    boolean isExpired(Context context);
}
