/*
 * Carries one released Unicode character, with its event time and key location, through the
 * asynchronous work queue; when the item is processed, it is passed as a key release to the HID
 * driver's active input driver.
 */
package com.pelvaro.client.io.hid.hidevents;

import com.pelvaro.client.asyncProtocolGenerator.AsyncWorkItem;
import com.pelvaro.client.io.hid.HidDriverQuery;

public class UnicodeKeyUpNonImeEvent extends AsyncWorkItem
{
    char                m_unicodeChar;
    long                m_eventTime;
    int                 m_keyLocationIme;
    HidDriverQuery      m_driver;

    public UnicodeKeyUpNonImeEvent(HidDriverQuery driver, char unicodeChar, long eventTime, int keyLocationIme)
    {
        m_driver = driver;
        m_eventTime = eventTime;
        m_unicodeChar = unicodeChar;
        m_keyLocationIme = keyLocationIme;
    }

    //
    // processWorkItem - processes the item and returns true if its processing is complete
    //
    public boolean processWorkItem()
    {
        // The active driver is fetched here, at processing time.
        m_driver.getActiveInputDriver().keyboardReleased(m_eventTime, 0, 0, m_unicodeChar, m_keyLocationIme);
        return true;
    }
}
