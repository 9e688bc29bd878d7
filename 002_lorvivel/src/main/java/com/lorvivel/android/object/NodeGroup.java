package com.lorvivel.android.object;

import java.util.ArrayList;

/**
 * Plain holder: a title and subtitle over a list of NodeItem entries.
 */
public class NodeGroup {

    public String title;
    public String subtitle;
    public ArrayList<NodeItem> nodes;

}
