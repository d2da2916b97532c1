/*
 * Release counterpart of KeyDownEvent. It stores the time, key code, character and IME location,
 * then on the protocol thread calls the active driver's keyboardReleased and returns true so it is
 * not queued again.
 */
package com.pelvaro.client.io.hid.hidevents;

import com.pelvaro.client.asyncProtocolGenerator.AsyncWorkItem;
import com.pelvaro.client.io.hid.HidDriverQuery;

public class KeyUpEvent extends AsyncWorkItem {
    private HidDriverQuery m_driver;
    private long m_downTime;
    private int m_modifiers;
    private int m_keyCode;
    private char m_unicodeChar;
    private int m_keyLocationIme;

    public KeyUpEvent(HidDriverQuery driver, long downTime, int modifiers, int keyCode, char unicodeChar, int keyLocationIme)
    {
        m_driver = driver;
        m_downTime = downTime;
        // The modifiers are always reset; their status is not propagated to the host
        m_modifiers = 0;
        m_keyCode = keyCode;
        m_unicodeChar = unicodeChar;
        m_keyLocationIme = keyLocationIme;
    }

    @Override
    public boolean processWorkItem() {
        // Because the driver is resolved now, a release that follows a driver change goes to the
        // new driver rather than the one that received the press.
        m_driver.getActiveInputDriver().keyboardReleased(m_downTime, m_modifiers, m_keyCode, m_unicodeChar, m_keyLocationIme);
        return true;
    }

}
