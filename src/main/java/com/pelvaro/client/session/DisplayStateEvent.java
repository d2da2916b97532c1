package com.pelvaro.client.session;

import java.util.EventObject;

/**
 * Tells listeners the display mode the session moves to: 0 off, 1 windowed, 2 seamless, 3 full screen.
 */
public class DisplayStateEvent extends EventObject
{
    private final int id;

    public DisplayStateEvent(Object source, int id)
    {
        super(source);
        this.id = id;
    }

    public int getID()
    {
        return id;
    }
}
