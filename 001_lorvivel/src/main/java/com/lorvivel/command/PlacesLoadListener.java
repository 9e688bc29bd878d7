package com.lorvivel.command;

/**
 * Listener of the places a PlacesManager loads: each page of places that arrives (onPlaces)
 * completes a load, so the listener reads getPlaces() again in onComplete.
 */
public abstract class PlacesLoadListener implements Callback {

    public void onPlaces() {
        onComplete();
    }
}
