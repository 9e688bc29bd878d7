package com.lorvivel.resources.place;

/**
 * Callback that will return the result of adding a new custom place.
 */
public interface AddPlaceCallback {

    /**
     * Function handling successful adding of a new custom place.
     *
     * @param place A {@link com.lorvivel.resources.place.PlaceNode} object that represent the
     *              added place.
     */
    void onSuccess(PlaceNode place);

    /**
     * Function handling a failed place.
     */
    void onFailure();
}
