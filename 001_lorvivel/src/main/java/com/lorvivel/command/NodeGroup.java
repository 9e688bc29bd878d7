package com.lorvivel.command;

import java.util.ArrayList;

/**
 * Plain data holder. items is null until assigned.
 */
public final class NodeGroup {

    public String key;
    public String value;
    public ArrayList<ProfileInfo> items;
}
