package com.lorvivel.android.object;

/**
 * A place picked by the user that has no node yet: its name, an id (the pick time), its address
 * and coordinates.
 */
public class PlaceLocation {
    public String name;
    public String id;
    public String address;
    public double latitude;
    public double longitude;

    public PlaceLocation(String name, String id, String address) {
        this.name = name;
        this.id = id;
        this.address = address;
    }
}
