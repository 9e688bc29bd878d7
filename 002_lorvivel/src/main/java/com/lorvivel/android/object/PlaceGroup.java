/*
 * Plain holder for a titled, described list of NodeGroup places.
 */
package com.lorvivel.android.object;

import java.util.ArrayList;

public class PlaceGroup {

    public String title;
    public String description;

    public ArrayList<NodeGroup> places;

}
