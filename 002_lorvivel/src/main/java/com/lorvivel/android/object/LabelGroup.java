/*
 * Plain holder for a titled group of label strings and node groups.
 */
package com.lorvivel.android.object;

import java.util.ArrayList;

/**
 * Also uses {@link NodeGroup}
 */
public class LabelGroup {

    public String title;
    public String subtitle;

    public ArrayList<String> labels;
    public ArrayList<NodeGroup> groups;

}
