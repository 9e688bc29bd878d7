/*
 * Empty abstract base type with only a no-argument constructor.
 */
package com.lorvivel.command;

public abstract class BaseModel
{

    public BaseModel()
    {
    }
}
