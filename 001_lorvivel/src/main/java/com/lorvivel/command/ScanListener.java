/*
 * Callback for the end of a scan, reporting either completion or an error code with a description.
 */
package com.lorvivel.command;

public interface ScanListener {
    void onFinished();
    void onError(int error, String description);
}
