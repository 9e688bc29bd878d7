/*
 * Keeps one public static InstanceHolder reference, which starts as null.
 */
package com.lorvivel.command;

public final class InstanceHolder
{
    public static InstanceHolder instance;
}
