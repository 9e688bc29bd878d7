package com.lorvivel.core;

/**
 * Typed, categorised item with an id; the boxed coordinates allow null.
 */
public interface Snapshot {
    String getType();
    String getSubtype();
    String getCategory();
    String getDescription();

    String getId();
    Double getLatitude();
    Double getLongitude();
}
