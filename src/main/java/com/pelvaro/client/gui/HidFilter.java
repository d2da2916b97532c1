/*
 * Builds, for each key event, the dispatcher chain that HID calls go through. wrapHid tests the
 * event, picks the next filter from the outcome, and recurses until no filter is left, at which
 * point the chain ends at lastHid. A filter whose test passes puts itself in front of the chain
 * built after it, and one whose test fails leaves itself out. Every dispatcher method of the
 * passing filter forwards to the dispatcher recorded by its last wrapHid.
 */
package com.pelvaro.client.gui;

import android.view.KeyEvent;

import com.pelvaro.client.io.hid.IAndroidHidDispatcher;

public abstract class HidFilter implements IAndroidHidDispatcher{

    /**
     * Set only when the test in wrapHid passes, so the forwarding methods depend on wrapHid having
     * returned this filter. A later wrapHid on the same filter overwrites the link.
     */
    private  IAndroidHidDispatcher m_hid;

    protected abstract boolean test(KeyEvent keyEvent);

    protected abstract HidFilter getNextFilter(boolean successfulTest);

    /**
     * Returning true makes wrapHid return null instead of a dispatcher, and no later filter is
     * consulted.
     */
    protected boolean ignoreEvent(boolean successfulTest){
        return false;
    }

    public final IAndroidHidDispatcher wrapHid(KeyEvent keyEvent, IAndroidHidDispatcher lastHid){
        final IAndroidHidDispatcher result;
        boolean successfulTest = test(keyEvent);
        if(ignoreEvent(successfulTest)){
            result = null;
        } else {
            IAndroidHidDispatcher hidToWrap;
            // The next filter can depend on the outcome, so a passing and a failing test can lead
            // down different branches.
            HidFilter nextHidProxy = getNextFilter(successfulTest);
            if(nextHidProxy != null){
                hidToWrap = nextHidProxy.wrapHid(keyEvent, lastHid);
            } else {
                hidToWrap = lastHid;
            }

            // Example: filter A passes and its next filter B fails with no filter after it. B
            // returns lastHid, A stores lastHid in m_hid, and A is returned, giving the chain A to
            // lastHid.
            if(!successfulTest){
                result = hidToWrap;
            } else {
                m_hid = hidToWrap;
                result = this;
            }
        }
        return result;
    }

    @Override
    public boolean mouseDown(long eventTime, int modifierStateCurrentValue, float x1, float y1, int buttonNumber){
        return m_hid.mouseDown(eventTime, modifierStateCurrentValue, x1, y1, buttonNumber);
    }

    @Override
    public boolean mouseUp(long eventTime, int modifierStateCurrentValue, float x1, float y1, int buttonNumber){
        return m_hid.mouseUp(eventTime, modifierStateCurrentValue, x1, y1, buttonNumber);
    }

    @Override
    public boolean mouseMoved(long eventTime, float x1, float y1){
        return m_hid.mouseMoved(eventTime, x1, y1);
    }

    @Override
    public void mouseWheelMoved(long eventTime, float x1, float y1, float height){
        m_hid.mouseWheelMoved(eventTime, x1, y1, height);
    }

    @Override
    public void trackballMoved(long eventTime, float x1, float y1, float height){
        m_hid.trackballMoved(eventTime, x1, y1, height);
    }

    @Override
    public void keyPress(long eventTime, int modifierStateCurrentValue, int unicodeChar, int keychar){
        m_hid.keyPress(eventTime, modifierStateCurrentValue, unicodeChar, keychar);
    }

    @Override
    public void keyDown(long eventTime, int keyCode, int modifiers, int unicodeChar, int keyLocation){
        m_hid.keyDown(eventTime, keyCode, modifiers, unicodeChar, keyLocation);
    }

    @Override
    public void keyUp(long eventTime, int keyCode, int modifiers, int unicodeChar, int keyLocation){
        m_hid.keyUp(eventTime, keyCode, modifiers, unicodeChar, keyLocation);
    }
}
