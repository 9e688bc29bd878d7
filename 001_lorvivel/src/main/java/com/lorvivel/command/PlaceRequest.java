package com.lorvivel.command;

/**
 * A place the user picked that is not a node yet: its text (shown as the row title and used as
 * the address), the Google place id when it came from a place search, and the coordinates when it
 * did not. With a place id, the place's details are fetched before the node is created
 * (LocationUtils.findPlace); without one, the coordinates and address are used as they are.
 */
public final class PlaceRequest {
    public String title;
    public String address;
    public String formattedAddress;
    /** The Google place id, under the name each part's callers read it by. */
    public String placeId;
    public String googleId;
    public double latitude;
    public double longitude;

    /**
     * requestId only tells one request from another (the search's result id, or the time of the
     * pick); an empty googleId means the coordinates are set by the caller.
     */
    public PlaceRequest(String title, String requestId, String googleId) {
        this.title = title;
        this.address = title;
        this.formattedAddress = title;
        this.placeId = googleId;
        this.googleId = googleId;
    }
}
