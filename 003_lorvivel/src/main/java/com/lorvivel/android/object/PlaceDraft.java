package com.lorvivel.android.object;

/**
 * A place being resolved before it becomes a node: its id, name, address, type and coordinates.
 */
public class PlaceDraft {
    public String id;
    public String name;
    public String address;
    public String type;
    public double lat;
    public double lng;
}
