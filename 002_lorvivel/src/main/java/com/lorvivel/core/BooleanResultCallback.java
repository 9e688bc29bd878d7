/*
 * Callback that receives a single true or false result.
 */
package com.lorvivel.core;

public interface BooleanResultCallback {
    void onResult(boolean result);
}
