/*
 * Single-method callback that signals some operation has finished.
 */
package com.lorvivel.command;

public interface Callback {
    void onComplete();
}
