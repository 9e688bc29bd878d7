package com.lorvivel.core;

/**
 * A typed entry carrying an integer confidence.
 */
public interface SubActivity {
    public String getType();

    public int getConfidence();
}
