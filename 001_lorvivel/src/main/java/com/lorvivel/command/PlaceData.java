/*
 * Plain holder for a named, typed place with its node groups.
 */
package com.lorvivel.command;

import java.util.ArrayList;

public final class PlaceData {
    public String name;
    public String type;
    public ArrayList<NodeGroup> items;

    public PlaceData() {
        super();
    }

}
