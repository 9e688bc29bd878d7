/*
 * Callback receiving either the added PlaceNode or an error code with a message.
 */
package com.lorvivel.resources.place;

public interface AddPlaceListener {

    void onSuccess(PlaceNode place);

    void onFailure(int error, String message);
}
