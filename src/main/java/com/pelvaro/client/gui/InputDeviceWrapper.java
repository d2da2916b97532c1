package com.pelvaro.client.gui;

import android.view.InputDevice;
import android.view.MotionEvent;

public class InputDeviceWrapper
{
    /**
     * Test if the source input device is a mouse or other input source
     * 
     * @return true if event came from mouse
     */
    static public boolean isMouse(MotionEvent me)
    {
        boolean bIsMouse = false; 
        // The device may be null, for example for injected events, and such events are treated as
        // not from a mouse.
        InputDevice device = me.getDevice();
        if (null != device)
        {
            // test event.getDevice().getSources() == InputDevice.SOURCE_MOUSE
            // cannot be used to determine if the source is a mouse because source can be a combination of two sources.
            // For e.g. a Mouse with wheel works as two sources -- mouse and trackball, combined together. 
            int sourceEvent = device.getSources();
            // The source is a bit mask, so only the mouse bits are tested; other sources on the
            // same device do not change the result.
            bIsMouse = ((sourceEvent & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) ? true : false;
        }
        
        return bIsMouse;
    }

}
