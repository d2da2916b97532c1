/*
 * Base for capabilities that carry no data, whose record is only a 4-byte length and ID header.
 * equals and negotiate accept only instances of the same runtime class.
 */
package com.pelvaro.hdx.client.capability;

public abstract class FlagCapability extends Capability
{

    @Override
    public boolean equals(Capability other)
    {
        if (! getClass().isInstance(other))
            return false;

        return other.gID == gID;
    }
    
    @Override
    public byte[] getBytes()
    {
        byte[] bytes = new byte[4];
        bytes[0] = 4;
        bytes[2] = (byte)gID;
        return bytes;
    }

    @Override
    public int getID()
    {
        return gID;
    }

    @Override
    public Capability negotiate(Capability other)
    {
        if (!getClass().isInstance(other))
            return null;

        try
        {
            // negotiate answers with a fresh instance built through the subclass's no-argument
            // constructor. If that constructor is missing or inaccessible, the caught exceptions
            // turn into null.
            return getClass().newInstance();
        }
        catch (InstantiationException e)
        {
            return null;
        }
        catch (IllegalAccessException e)
        {
            return null;
        }
    }

    @Override
    public int size()
    {
        return 4;
    }

}
