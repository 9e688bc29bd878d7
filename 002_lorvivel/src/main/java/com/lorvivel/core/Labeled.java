package com.lorvivel.core;

/**
 * Implemented by types that expose a single text label.
 */
public interface Labeled {
    String getLabel();
}
