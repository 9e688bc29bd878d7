package com.lorvivel.core;

/**
 * Mutable pair of public string fields; either may be null.
 */
public class StringPair {
    public String first;
    public String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
