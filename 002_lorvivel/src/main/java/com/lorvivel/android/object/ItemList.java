/*
 * Event that carries a string list; getItems returns the list itself, not a copy.
 */
package com.lorvivel.android.object;

import com.lorvivel.core.Event;

import java.util.ArrayList;

public class ItemList extends Event {
    private ArrayList<String> items;

    public ArrayList<String> getItems() {
        return items;
    }
}
