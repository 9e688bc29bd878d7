package com.lorvivel.core;

/**
 * Pairs a location with a router state and an active flag.
 */
public interface LocationState {
    LocationFeature getLocation();
    RouterData getState();

    boolean isActive();
}
