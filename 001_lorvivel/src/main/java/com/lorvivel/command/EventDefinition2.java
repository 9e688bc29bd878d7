/*
 * Plain holder for a named, typed event definition with node groups and string tags.
 */
package com.lorvivel.command;

import java.util.ArrayList;

public final class EventDefinition2 {
    public String name;
    public String type;
    public ArrayList<NodeGroup> items;
    public ArrayList<String> tags;

    public EventDefinition2() {
        super();
    }
}
