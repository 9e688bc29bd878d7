package com.lorvivel.ratatouille;

/**
 * Called on the recognizer's worker thread when a queued call has run.
 */
public interface OnRatatouilleFinishedListener {
    void onFinish(RatatouilleResult ratatouilleResult);
}
