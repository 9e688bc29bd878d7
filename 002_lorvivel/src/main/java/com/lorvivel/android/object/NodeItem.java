package com.lorvivel.android.object;

/**
 * Plain holder for name, value and kind, with public, unvalidated fields.
 */
public class NodeItem {
    public String name;
    public String value;
    public String kind;
}
