/*
 * Event subtype that carries a list of node id strings.
 */
package com.lorvivel.command;

import java.util.ArrayList;

public final class NodeIdList extends Event {
    public ArrayList<String> nodeIds;
}
