/*
 * Callback that ShakeDetector invokes, with its lock held, on each detected shake.
 */
package com.lorvivel.command;

public interface ShakeListener
{
    void onShake();
}
