/*
 * Action parameters plus the PlaceRequest that a new node is built from.
 */
package com.lorvivel.command;

import android.app.Activity;

public final class PlaceActionParams extends ActionParams {
    public PlaceRequest place;

    public PlaceActionParams(Activity activity, NamedLocation location, ListCallback listener, PlaceRequest place) {
        super(activity, location, listener);
        this.place = place;
    }
}
