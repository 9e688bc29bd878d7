package com.lorvivel.core;

/**
 * Pairs a snapshot with a score; the boxed score allows null.
 */
public interface ScoredSnapshot {
    Snapshot getSnapshot();
    Double getScore();
}
