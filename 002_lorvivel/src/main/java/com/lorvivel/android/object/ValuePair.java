/*
 * Marker holding three strings fixed at construction, with getters for first and second.
 */
package com.lorvivel.android.object;

import com.lorvivel.core.Marker;

public class ValuePair implements Marker {

    private String first;
    private String second;
    private String extra;

    public ValuePair(String first, String second, String extra)
    {
        this.first = first;
        this.second = second;
        this.extra = extra;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }
}
