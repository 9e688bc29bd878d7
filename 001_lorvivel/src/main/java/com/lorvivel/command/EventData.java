/*
 * Plain holder for a named, typed event with its node groups.
 */
package com.lorvivel.command;

import java.util.ArrayList;

public final class EventData {
    public String name;
    public ArrayList<NodeGroup> items;
    public String type;

    public EventData() {
        super();
    }

}
