package com.lorvivel.core;

/**
 * One counted value of a query result, for example the number of GPS satellites in view.
 */
public class CountValue {
    private final int value;

    public CountValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
