/*
 * Plain holder for a titled, subtitled list of NodeGroup entries.
 */
package com.lorvivel.android.object;

import java.util.ArrayList;

public class EntityGroup {

    public String title;
    public String subtitle;

    public ArrayList<NodeGroup> items;

}
