package com.lorvivel.android.object;

/**
 * A constraint on an argument value (a "constraints" row).
 */
public class ArgConstraint {
    public String operator;
    public String firstValue;
    public String secondValue;
}
