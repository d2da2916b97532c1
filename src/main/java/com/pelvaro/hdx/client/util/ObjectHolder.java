/*
 * Wraps one reference that can be read and replaced; the no-argument constructor leaves it null
 * until setValue is called.
 */
package com.pelvaro.hdx.client.util;

/**
 * Holds an object value
 * 
 */
public class ObjectHolder
{
    private Object value;

    public ObjectHolder()
    {
    }

    public ObjectHolder(Object value)
    {
        this.value = value;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }
}
